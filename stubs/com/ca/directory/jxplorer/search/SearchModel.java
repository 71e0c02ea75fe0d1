// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer.search;

import com.ca.directory.jxplorer.JXConfig;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/** Saved searches from search_filters.txt in the settings folder: "name=filter", "name.baseDN=base". */
public class SearchModel
{
    private final Properties searches = new Properties();

    public SearchModel()
    {
        File file = new File(JXConfig.getConfigDir(), "search_filters.txt");
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                searches.load(in);
            }
            catch (IOException e)
            {
                // no saved searches then
            }
        }
    }

    /** The names of the saved searches (the argument is not needed by this stand-in). */
    public ArrayList<String> getFilterNames(int type)
    {
        ArrayList<String> names = new ArrayList<String>();
        for (String key : searches.stringPropertyNames())
            if (key.indexOf('.') < 0)
                names.add(key);
        Collections.sort(names);
        return names;
    }

    /** The LDAP filter of a saved search, or null if there is none of that name. */
    public String getFilter(String name)
    {
        return searches.getProperty(name);
    }

    /** A property of a saved search, e.g. getValue(name, "baseDN"). */
    public String getValue(String name, String key)
    {
        return searches.getProperty(name + "." + key);
    }
}
