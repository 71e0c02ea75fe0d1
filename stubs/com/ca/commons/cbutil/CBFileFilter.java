// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.io.File;
import javax.swing.filechooser.FileFilter;

/** Accepts folders and files ending in one of the given extensions (any case). */
public class CBFileFilter extends FileFilter
{
    private final String[] extensions;
    private final String description;

    public CBFileFilter(String[] extensions, String description)
    {
        this.extensions = extensions;
        this.description = description;
    }

    public boolean accept(File f)
    {
        if (f.isDirectory()) return true;
        String name = f.getName().toLowerCase();
        for (String ext : extensions)
            if (name.endsWith("." + ext.toLowerCase())) return true;
        return false;
    }

    public String getDescription()
    {
        return description;
    }
}
