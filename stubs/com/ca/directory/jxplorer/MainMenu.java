// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer;

import com.ca.commons.cbutil.CBCache;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBUtility;
import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.tree.SmartTree;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class MainMenu extends JMenuBar
{
    protected JXplorerBrowser browser;
    protected JMenu helpMenu;
    protected JXOpenConWin getConnection;

    protected MainMenu(JXplorerBrowser browser)
    {
        this.browser = browser;

        JMenu fileMenu = new JMenu(CBIntText.get("File"));
        fileMenu.setMnemonic('F');
        setupFileMenu(fileMenu);
        add(fileMenu);

        JMenu searchMenu = new JMenu(CBIntText.get("Search"));
        searchMenu.setMnemonic('S');
        setMenuItem(searchMenu, e -> search(),
                new String[]{CBIntText.get("Search..."), "s", CBIntText.get("Search the directory with an LDAP filter"), "E"});
        add(searchMenu);

        JMenu securityMenu = new JMenu(CBIntText.get("Security"));
        securityMenu.setMnemonic('y');
        setupSSLMenu(securityMenu);
        add(securityMenu);

        helpMenu = new JMenu(CBIntText.get("Help"));
        helpMenu.setMnemonic('H');
        setMenuItem(helpMenu, e -> JOptionPane.showMessageDialog(browser, CBIntText.get("LDAP directory browser"),
                        CBIntText.get("About"), JOptionPane.INFORMATION_MESSAGE),
                new String[]{CBIntText.get("About"), "a", "", "E"});
        add(helpMenu);
    }

    protected void setupFileMenu(JMenu fileMenu)
    {
        setMenuItem(fileMenu, e -> connect(),
                new String[]{CBIntText.get("Connect..."), "c", CBIntText.get("Connect to a directory server"), "E"});
        setMenuItem(fileMenu, e -> browser.disconnect(),
                new String[]{CBIntText.get("Disconnect"), "d", CBIntText.get("Close the directory connection"), "E"});
        setMenuItem(fileMenu, null, new String[]{"-", "", "", ""});
        setMenuItem(fileMenu, e -> browser.dispose(),
                new String[]{CBIntText.get("Exit"), "x", CBIntText.get("Close the browser"), "E"});
    }

    protected void setupSSLMenu(JMenu sslMenu)
    {
        setMenuItem(sslMenu, null, new String[]{CBIntText.get("No security options"), "", "", "D"});
    }

    /** Creates a menu item from {label, mnemonic, tooltip, "E"/"D", icon path}; label "-" adds a separator. */
    protected JMenuItem setMenuItem(JMenu menu, ActionListener listener, String[] s)
    {
        if (s[0].equals("-"))
        {
            menu.addSeparator();
            return null;
        }
        JMenuItem item = new JMenuItem(s[0]);
        if (s.length > 1 && s[1] != null && s[1].length() > 0) item.setMnemonic(s[1].charAt(0));
        if (s.length > 2 && s[2] != null && s[2].length() > 0) item.setToolTipText(s[2]);
        if (s.length > 3) item.setEnabled(!"D".equals(s[3]));
        if (s.length > 4 && s[4] != null && new File(s[4]).isFile()) item.setIcon(new ImageIcon(s[4]));
        if (listener != null) item.addActionListener(listener);
        menu.add(item);
        return item;
    }

    public void connect()
    {
        CBCache.cleanCache();
        if (getConnection == null)
        {
            getConnection = new JXOpenConWin(browser, browser.getDisplayLabel(),
                    JXConfig.getProperty("option.ssl.clientcerts"),
                    JXConfig.getProperty("option.ssl.cacerts"),
                    JXConfig.getProperty("option.ldap.referral"),
                    JXConfig.getProperty("option.ldap.searchAliasBehaviour"));
            getConnection.setSize(600, 400);
            CBUtility.center(getConnection, browser);
        }
        else
        {
            getConnection.reinit(JXConfig.getProperty("option.ssl.clientcerts"),
                    JXConfig.getProperty("option.ssl.cacerts"),
                    JXConfig.getProperty("option.ldap.referral"),
                    JXConfig.getProperty("option.ldap.searchAliasBehaviour"));
        }
        getConnection.resetTitleAndPassword();
        getConnection.setVisible(true);
    }

    private void search()
    {
        SmartTree tree = browser.getTree();
        DN base = tree.getCurrentDN() != null ? tree.getCurrentDN() : tree.getRootDN();
        if (base == null)
        {
            CBUtility.error(CBIntText.get("Please connect to a directory first."));
            return;
        }
        String filter = JOptionPane.showInputDialog(browser, CBIntText.get("LDAP filter:"), "(objectClass=*)");
        if (filter == null || filter.trim().length() == 0) return;
        try
        {
            List<DN> results = new ArrayList<>();
            for (SearchResult r : browser.getSearchBroker().unthreadedSearch(base, filter.trim(), SearchControls.SUBTREE_SCOPE, null).getArrayList())
                results.add(new DN(r.getName()));
            browser.showSearchResults(base, results);
        }
        catch (Exception e)
        {
            CBUtility.error(CBIntText.get("Search failed"), e);
        }
    }
}
