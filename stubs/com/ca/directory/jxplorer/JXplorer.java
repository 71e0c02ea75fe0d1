// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

public class JXplorer
{
    public static final String APPLICATION_NAME = "jxplorer";

    private static JXplorer instance;

    public static synchronized JXplorer getInstance()
    {
        if (instance == null) instance = new JXplorer();
        return instance;
    }

    public ClassLoader getClassLoader()
    {
        return JXplorer.class.getClassLoader();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length > 0 && args[0].equals("-report"))
        {
            BatchJob job = (BatchJob) Class.forName("com.dorverix.jxworkbench.reports.JXWBatchReport")
                    .getDeclaredConstructor().newInstance();
            job.execute(getInstance(), args);  // exits by itself
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try
            {
                JXplorerBrowser browser = (JXplorerBrowser) Class.forName("com.dorverix.jxworkbench.JXWBrowser")
                        .getDeclaredConstructor().newInstance();
                browser.addWindowListener(new WindowAdapter()
                {
                    public void windowClosed(WindowEvent e)
                    {
                        System.exit(0);
                    }
                });
                browser.setVisible(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }
}
