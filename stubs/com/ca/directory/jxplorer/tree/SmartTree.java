// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer.tree;

import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXNamingEnumeration;
import com.ca.directory.jxplorer.broker.DataBroker;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A directory tree. Explore mode: the entries under a root, children listed when a node is first expanded.
 * Search mode: a flat tree holding a list of search results under their base.
 */
public class SmartTree extends JTree
{
    /** A tree node showing an RDN (or a full DN) and knowing its full DN. */
    public static class Node extends DefaultMutableTreeNode
    {
        private final DN dn;
        boolean loaded;

        Node(DN dn, String label)
        {
            super(label);
            this.dn = dn;
        }

        public DN getDN()
        {
            return dn;
        }
    }

    private final DefaultTreeModel model;
    private DataBroker broker;
    private DN rootDN;
    private boolean searchMode;

    public SmartTree()
    {
        super(new DefaultTreeModel(null, true));
        model = (DefaultTreeModel) getModel();
        addTreeWillExpandListener(new TreeWillExpandListener()
        {
            public void treeWillExpand(TreeExpansionEvent event)
            {
                Node node = (Node) event.getPath().getLastPathComponent();
                if (!node.loaded && !searchMode)
                    tryLoadChildren(node);
            }

            public void treeWillCollapse(TreeExpansionEvent event)
            {
            }
        });
    }

    /** Explore mode: shows root and lists children through the broker as nodes are expanded. */
    public void setRoot(DataBroker broker, DN root)
    {
        this.broker = broker;
        rootDN = root;
        searchMode = false;
        Node node = new Node(root, root.isEmpty() ? "(root)" : root.toString());
        model.setRoot(node);
        tryLoadChildren(node); // a new root counts as expanded without a will-expand event
        setSelectionRow(0);    // a new connection starts with its root selected
    }

    /** Search mode: a flat tree holding exactly the given entries. */
    public void setSearchResults(DataBroker broker, DN base, List<DN> results)
    {
        this.broker = broker;
        rootDN = base;
        searchMode = true;
        Node root = new Node(base, base.isEmpty() ? "(root)" : base.toString());
        root.loaded = true;
        for (DN dn : results)
        {
            Node child = new Node(dn, dn.toString());
            child.setAllowsChildren(false);
            root.add(child);
        }
        model.setRoot(root);
    }

    public void clearTree()
    {
        broker = null;
        rootDN = null;
        searchMode = false;
        model.setRoot(null);
    }

    public boolean isEmpty()
    {
        return model.getRoot() == null;
    }

    public DataBroker getDataSource()
    {
        return broker;
    }

    public DN getRootDN()
    {
        return rootDN;
    }

    public DN getCurrentDN()
    {
        TreePath path = getSelectionPath();
        return path == null ? null : ((Node) path.getLastPathComponent()).getDN();
    }

    /** The DNs loaded in the tree at or under dn (search mode: the results at or under dn). */
    public ArrayList<DN> getAllNodes(DN dn)
    {
        ArrayList<DN> found = new ArrayList<DN>();
        Node root = (Node) model.getRoot();
        if (root == null || dn == null)
            return found;
        Enumeration<?> nodes = root.preorderEnumeration();
        while (nodes.hasMoreElements())
        {
            Node node = (Node) nodes.nextElement();
            if ((node != root || !searchMode) && node.getDN().startsWith(dn))
                found.add(node.getDN());
        }
        return found;
    }

    /** Lists the children of these entries again (for a DN not in the tree: of its nearest loaded ancestor). */
    public void unthreadedRefresh(ArrayList<DN> dns) throws NamingException
    {
        if (searchMode || isEmpty())
            return;
        for (DN dn : dns)
        {
            Node node = find(dn);
            for (DN up = dn; node == null && up.size() > rootDN.size(); )
            {
                up = up.getParent();
                node = find(up);
            }
            if (node != null && (node.loaded || node == model.getRoot()))
                loadChildren(node);
        }
    }

    /** Reads down to dn, loading children as needed, then selects, expands and scrolls to it. */
    public void readAndExpandDN(DN dn)
    {
        Node node = (Node) model.getRoot();
        if (node == null || dn == null || !dn.startsWith(rootDN))
            return;
        if (searchMode)
            node = find(dn);
        while (node != null && !node.getDN().equals(dn))
        {
            try
            {
                if (!node.loaded)
                    loadChildren(node);
            }
            catch (NamingException e)
            {
                break;
            }
            Node next = null;
            for (int i = 0; i < node.getChildCount() && next == null; i++)
                if (dn.startsWith(((Node) node.getChildAt(i)).getDN()))
                    next = (Node) node.getChildAt(i);
            if (next == null)
                break;
            node = next;
        }
        if (node == null)
            return;
        TreePath path = new TreePath(node.getPath());
        expandPath(path);
        setSelectionPath(path);
        scrollPathToVisible(path);
    }

    /** The loaded node with this DN, or null. */
    private Node find(DN dn)
    {
        Node root = (Node) model.getRoot();
        if (root == null)
            return null;
        Enumeration<?> nodes = root.preorderEnumeration();
        while (nodes.hasMoreElements())
        {
            Node node = (Node) nodes.nextElement();
            if (node.getDN().equals(dn) && (node != root || !searchMode))
                return node;
        }
        return null;
    }

    private void tryLoadChildren(Node node)
    {
        try
        {
            loadChildren(node);
        }
        catch (NamingException e)
        {
            node.setUserObject(node.getUserObject() + " (" + e.getMessage() + ")");
            model.nodeChanged(node);
        }
    }

    /** Lists the node's children through the broker (on the calling thread) and shows them; known children are kept. */
    private void loadChildren(Node node) throws NamingException
    {
        ArrayList<DN> children = new ArrayList<DN>();
        DXNamingEnumeration list = broker.unthreadedList(node.getDN());
        while (list.hasMore())
            children.add(new DN(((NameClassPair) list.next()).getName()));
        children.sort((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        onEventThread(() -> {
            boolean expanded = isExpanded(new TreePath(node.getPath()));
            HashMap<DN, Node> known = new HashMap<DN, Node>();
            for (int i = 0; i < node.getChildCount(); i++)
                known.put(((Node) node.getChildAt(i)).getDN(), (Node) node.getChildAt(i));
            node.removeAllChildren();
            node.setAllowsChildren(true);
            for (DN child : children)
                node.add(known.containsKey(child) ? known.get(child) : new Node(child, child.getLowestRDN().toString()));
            node.setAllowsChildren(!children.isEmpty());
            node.loaded = true;
            model.nodeStructureChanged(node);
            if (expanded)
                expandPath(new TreePath(node.getPath()));
        });
    }

    private static void onEventThread(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(r);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
