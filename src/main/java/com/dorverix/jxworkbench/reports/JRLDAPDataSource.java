package com.dorverix.jxworkbench.reports;

import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.broker.DataBroker;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;
import com.ca.directory.jxplorer.tree.SmartTree;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.swing.ProgressMonitor;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Report rows from LDAP entries: field "dn" is the entry's DN, any other field the values of the
 * attribute of that name, joined with ", ". Progress goes to a shared (optional) ProgressMonitor.
 */
public class JRLDAPDataSource implements JRDataSource
{
    /**
     * Shared by all instances and by JasperApplication. While it is null, the progress calls do
     * nothing.
     */
    private static ProgressMonitor progressMonitor = null;

    private final List<SearchResult> rows = new ArrayList<SearchResult>();
    /**
     * Starts at -1 so the first next() moves to row 0. getFieldValue is only valid after next()
     * has returned true.
     */
    private int row = -1;

    /**
     * The entries found by a subtree search under dn, sorted by the sort attribute (if not null).
     */
    public JRLDAPDataSource(JNDIDataBroker broker, DN dn, String filter, String sort) throws JRException
    {
        try
        {
            rows.addAll(broker.unthreadedSearch(dn, filter, SearchControls.SUBTREE_SCOPE, null).getArrayList());
        }
        catch (Exception e)
        {
            throw new JRException("LDAP search failed under '" + dn + "' for " + filter + ": " + e.getMessage(), e);
        }
        // Entries without the sort attribute go last. Multi-valued attributes sort by their joined
        // text, ignoring case.
        if (sort != null)
            rows.sort(Comparator.comparing((SearchResult r) -> value(r.getAttributes(), sort),
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        setNote("filling report");
        // A search fills all rows at once, so progress jumps straight to 50.
        setProgress(50);
    }

    /**
     * The entries of the tree (search results) at and under dn (the tree's root when dn is null).
     */
    public JRLDAPDataSource(SmartTree tree, DN dn) throws JRException
    {
        DataBroker broker = tree.getDataSource();
        List<DN> dns = tree.getAllNodes(dn == null ? tree.getRootDN() : dn);
        setNote("reading entries");
        try
        {
            for (DN entryDN : dns)
            {
                Attributes entry = broker.unthreadedReadEntry(entryDN, null);
                if (entry != null)
                    rows.add(new SearchResult(entryDN.toString(), null, entry, false));
                // Reading fills progress from 0 to 25. For example, 3 rows out of 12 DNs gives 6.
                // Entries that read as null hold the value back.
                setProgress(25 * rows.size() / dns.size());
            }
        }
        catch (Exception e)
        {
            throw new JRException("unable to read entry: " + e.getMessage(), e);
        }
    }

    public boolean next()
    {
        row++;
        if (!rows.isEmpty())
            setProgress(50 + 40 * Math.min(row, rows.size()) / rows.size());
        return row < rows.size();
    }

    public Object getFieldValue(JRField field) throws JRException
    {
        SearchResult entry = rows.get(row);
        // "dn" in any case returns the DN, so an attribute called dn can never be read as a field.
        if (field.getName().equalsIgnoreCase("dn"))
            return entry.getName();
        return value(entry.getAttributes(), field.getName());
    }

    /**
     * The values of the attribute with this id (any case) joined with ", ", byte[] values as
     * Base64; null when the entry has no such attribute.
     */
    private static String value(Attributes atts, String id)
    {
        try
        {
            for (NamingEnumeration<? extends Attribute> all = atts.getAll(); all.hasMore(); )
            {
                Attribute att = all.next();
                // Only the first attribute whose id matches is used.
                if (!att.getID().equalsIgnoreCase(id))
                    continue;
                StringBuilder text = new StringBuilder();
                for (NamingEnumeration<?> values = att.getAll(); values.hasMore(); )
                {
                    Object v = values.next();
                    if (text.length() > 0)
                        text.append(", ");
                    // Binary values are written as base64 so that text fields can hold them.
                    text.append(v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : String.valueOf(v));
                }
                return text.toString();
            }
        }
        catch (NamingException e)
        {
            // treated as absent
        }
        return null;
    }

    public static void setProgressMonitor(ProgressMonitor monitor)
    {
        progressMonitor = monitor;
    }

    public static ProgressMonitor getProgressMonitor()
    {
        return progressMonitor;
    }

    public static void setNote(String note)
    {
        if (progressMonitor != null)
            progressMonitor.setNote(note);
    }

    public static void setProgress(int progress)
    {
        if (progressMonitor != null)
            progressMonitor.setProgress(progress);
    }
}
