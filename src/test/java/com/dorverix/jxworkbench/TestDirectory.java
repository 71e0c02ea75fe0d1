package com.dorverix.jxworkbench;

import com.ca.commons.jndi.ConnectionData;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper: a fresh settings folder, an in-process directory on a free loopback port loaded from
 * stubs/example.ldif, a browser connected to it, and a way to answer the dialogs a job shows.
 */
public class TestDirectory
{
    public static InMemoryDirectoryServer server;
    public static File settings;

    public static void start() throws Exception
    {
        // A new folder on each call, so files saved by one test class do not carry over to the
        // next.
        settings = Files.createTempDirectory("jxw-settings").toFile();
        // The tests read jxconfig.txt, connections.txt and search_filters.txt from this folder.
        System.setProperty("jxplorer.config", settings.getPath());
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example");
        // Port 0 makes the system pick a free loopback port; getListenPort reads it back.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // true clears any entries first; the path is relative to the working directory.
        server.importFromLDIF(true, "stubs/example.ldif");
        server.startListening();
    }

    public static ConnectionData connection()
    {
        ConnectionData cd = new ConnectionData();
        cd.host = "127.0.0.1";
        cd.port = server.getListenPort();
        cd.baseDN = "o=example";
        return cd;
    }

    /** A workbench browser connected to the directory, as File > Connect leaves it. */
    public static JXWBrowser browser() throws Exception
    {
        JXWBrowser browser = new JXWBrowser();
        browser.connect(connection());
        return browser;
    }

    /**
     * Waits for a dialog holding a button with the given text, types the values into its text fields
     * in order, presses the button, and gives back the dialog's message (or null after 20 s).
     */
    public static CompletableFuture<String> answer(String button, String... values)
    {
        // Runs off the calling thread and polls up to 200 × 100 ms = 20 s.
        return CompletableFuture.supplyAsync(() -> {
            for (int i = 0; i < 200; i++)
            {
                for (Window w : Window.getWindows())
                {
                    List<Component> all = components(w, new ArrayList<>());
                    AbstractButton b = (AbstractButton) all.stream().filter(c -> c instanceof AbstractButton
                            && button.equals(((AbstractButton) c).getText())).findFirst().orElse(null);
                    // The button may be found in any window, but only a showing JDialog is
                    // answered.
                    if (!(w instanceof JDialog) || !w.isShowing() || b == null) continue;
                    int v = 0;
                    for (Component c : all)
                        if (c instanceof JTextComponent && ((JTextComponent) c).isEditable() && v < values.length)
                            ((JTextComponent) c).setText(values[v++]);
                    // The option pane's message, or the dialog title when there is no option pane.
                    String message = all.stream().filter(c -> c instanceof JOptionPane).findFirst()
                            .map(c -> String.valueOf(((JOptionPane) c).getMessage())).orElse(((JDialog) w).getTitle());
                    // The message is taken before the click, and the click runs later on the event
                    // thread, so a modal dialog cannot block this thread.
                    SwingUtilities.invokeLater(b::doClick);
                    return message;
                }
                // An interrupt ends the wait with null.
                try { Thread.sleep(100); } catch (InterruptedException e) { return null; }
            }
            return null;
        });
    }

    private static List<Component> components(Component c, List<Component> all)
    {
        all.add(c);
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) components(child, all);
        return all;
    }
}
