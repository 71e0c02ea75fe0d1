// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer;

import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.jndi.ConnectionData;
import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXAttribute;
import com.ca.commons.naming.DXAttributes;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;
import com.ca.directory.jxplorer.tree.SmartTree;

import java.awt.BorderLayout;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class JXplorerBrowser extends JFrame
{
    public enum DisplayMode { EXPLORE, SEARCH }

    protected MainMenu mainMenu;

    private final SmartTree tree = new SmartTree();
    private final SmartTree searchTree = new SmartTree();
    private final JScrollPane explorePanel = new JScrollPane(tree);
    private final JTabbedPane treeTabPane = new JTabbedPane();
    private final JLabel displayLabel = new JLabel(" ");
    private final ButtonRegister buttonRegister = new ButtonRegister();
    private final JNDIDataBroker searchBroker = new JNDIDataBroker();

    public JXplorerBrowser()
    {
        super(CBIntText.get("LDAP Browser"));
        treeTabPane.addTab(CBIntText.get("Explore"), explorePanel);
        treeTabPane.addTab(CBIntText.get("Search"), new JScrollPane(searchTree));
        getContentPane().add(treeTabPane, BorderLayout.CENTER);
        getContentPane().add(displayLabel, BorderLayout.SOUTH);
        setupMenu();
        if (mainMenu != null) setJMenuBar(mainMenu);
        setSize(800, 600);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    protected void setupMenu()
    {
        mainMenu = new MainMenu(this);
    }

    public void connect(ConnectionData cd) throws NamingException
    {
        if (searchBroker.isConnected()) disconnect();
        searchBroker.openConnection(cd);
        DXAttribute.setDefaultSchema(searchBroker.getSchemaOps());
        DXAttributes.setDefaultSchema(searchBroker.getSchemaOps());
        tree.setRoot(searchBroker, searchBroker.readFallbackRoot()[0]);
        treeTabPane.setSelectedComponent(explorePanel);
    }

    public void disconnect()
    {
        searchBroker.closeConnection();
        tree.clearTree();
        searchTree.clearTree();
        displayLabel.setText(CBIntText.get("Disconnected"));
    }

    public void showSearchResults(DN base, List<DN> results)
    {
        searchTree.setSearchResults(searchBroker, base, results);
        treeTabPane.setSelectedIndex(1);
        displayLabel.setText(CBIntText.get("{0} entries found", new Object[]{results.size()}));
    }

    public SmartTree getTree() { return tree; }

    public SmartTree getSearchTree() { return searchTree; }

    public SmartTree getActiveTree()
    {
        return treeTabPane.getSelectedIndex() == 1 ? searchTree : tree;
    }

    public DisplayMode getDisplayMode()
    {
        return treeTabPane.getSelectedIndex() == 1 ? DisplayMode.SEARCH : DisplayMode.EXPLORE;
    }

    public JTabbedPane getTreeTabPane() { return treeTabPane; }

    public JScrollPane getExplorePanel() { return explorePanel; }

    public JLabel getDisplayLabel() { return displayLabel; }

    public ButtonRegister getButtonRegister() { return buttonRegister; }

    public JNDIDataBroker getSearchBroker() { return searchBroker; }

    public JXplorer getJXplorer() { return JXplorer.getInstance(); }
}
