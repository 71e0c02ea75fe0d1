// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import com.ca.directory.jxplorer.JXConfig;
import java.io.File;

public class Theme
{
    private static final Theme instance = new Theme();

    public static Theme getInstance()
    {
        return instance;
    }

    public String getDirTemplates()
    {
        return new File(JXConfig.getConfigDir(), "templates").getPath() + File.separator;
    }

    public String getDirImages()
    {
        return new File(JXConfig.getConfigDir(), "images").getPath() + File.separator;
    }
}
