// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import javax.swing.JOptionPane;

public class CBUtility
{
    public static void center(Component win, Component owner)
    {
        if (win instanceof Window) ((Window) win).setLocationRelativeTo(owner);
    }

    public static void setHandCursor(Component c)
    {
        c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public static void setNormalCursor(Component c)
    {
        c.setCursor(Cursor.getDefaultCursor());
    }

    public static void error(String msg)
    {
        error(null, msg, null);
    }

    public static void error(String msg, Exception e)
    {
        error(null, msg, e);
    }

    public static void error(Component parent, String msg)
    {
        error(parent, msg, null);
    }

    private static void error(Component parent, String msg, Exception e)
    {
        String text = (e == null) ? msg : msg + "\n" + e.getMessage();
        JOptionPane.showMessageDialog(parent, text, CBIntText.get("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /** Stores the properties in the file, creating its folder if needed; false if it cannot be written. */
    public static boolean writePropertyFile(String file, Properties p, String header)
    {
        File f = new File(file).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f))
        {
            p.store(out, header);
            return true;
        }
        catch (IOException e)
        {
            System.err.println("unable to write " + f + ": " + e.getMessage());
            return false;
        }
    }
}
