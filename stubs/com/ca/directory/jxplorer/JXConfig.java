// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class JXConfig
{
    private static Properties props;
    private static File loadedFrom;

    public static File getConfigDir()
    {
        File dir = new File(System.getProperty("jxplorer.config",
                System.getProperty("user.home") + File.separator + ".jxplorer"));
        dir.mkdirs();
        return dir;
    }

    // loaded on first use, and again if the settings folder has changed
    private static synchronized Properties props()
    {
        File file = new File(getConfigDir(), "jxconfig.txt");
        if (props == null || !file.equals(loadedFrom))
        {
            props = new Properties();
            loadedFrom = file;
            if (file.exists())
            {
                try (InputStream in = new FileInputStream(file))
                {
                    props.load(in);
                }
                catch (IOException e)
                {
                    System.err.println("Unable to read " + file + ": " + e);
                }
            }
        }
        return props;
    }

    public static String getProperty(String key)
    {
        return props().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue)
    {
        return props().getProperty(key, defaultValue);
    }

    public static void setProperty(String key, String value)
    {
        if (value == null) props().remove(key);
        else props().setProperty(key, value);
    }

    public static void setProperty(String key, String value, String comment)
    {
        setProperty(key, value);
    }

    public static synchronized void writePropertyFile()
    {
        Properties p = props();
        try (OutputStream out = new FileOutputStream(loadedFrom))
        {
            p.store(out, "settings");
        }
        catch (IOException e)
        {
            System.err.println("Unable to write " + loadedFrom + ": " + e);
        }
    }
}
