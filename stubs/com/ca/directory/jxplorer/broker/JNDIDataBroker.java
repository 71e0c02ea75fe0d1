// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer.broker;

import com.ca.commons.jndi.ConnectionData;
import com.ca.commons.jndi.SchemaOps;
import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXEntry;
import com.ca.commons.naming.DXNamingEnumeration;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/** A broker talking LDAP through the JDK's JNDI provider. */
public class JNDIDataBroker extends DataBroker
{
    private DirContext ctx;
    private SchemaOps schema;
    private String baseDN = "";

    public JNDIDataBroker()
    {
    }

    /** Connects synchronously; binary attributes of the schema come back as byte[]. */
    public synchronized void openConnection(ConnectionData cd) throws NamingException
    {
        closeConnection();
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + cd.host + ":" + cd.port);
        if (cd.userDN != null && !cd.userDN.isEmpty())
        {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, cd.userDN);
            env.put(Context.SECURITY_CREDENTIALS, cd.pwd == null ? "" : new String(cd.pwd));
        }
        DirContext first = new InitialDirContext(env);
        try
        {
            schema = new SchemaOps(first);
        }
        catch (NamingException e)
        {
            schema = null; // no readable schema: only the provider's own binary list applies
        }
        finally
        {
            first.close();
        }
        if (schema != null)
            env.put("java.naming.ldap.attributes.binary", String.join(" ", schema.getBinaryAttributeNames()));
        ctx = new InitialDirContext(env);
        baseDN = cd.baseDN == null ? "" : cd.baseDN.trim();
    }

    public synchronized boolean isConnected()
    {
        return ctx != null;
    }

    public synchronized void closeConnection()
    {
        try
        {
            if (ctx != null)
                ctx.close();
        }
        catch (NamingException e)
        {
            // closing anyway
        }
        ctx = null;
        schema = null;
    }

    public synchronized SchemaOps getSchemaOps()
    {
        return schema;
    }

    private DirContext context() throws NamingException
    {
        if (ctx == null)
            throw new NamingException("not connected");
        return ctx;
    }

    private static LdapName name(DN dn) throws NamingException
    {
        if (dn == null)
            throw new InvalidNameException("no DN");
        return new LdapName(dn.toString());
    }

    /** The connection's base DN if one was given, else the server's naming contexts. */
    public synchronized DN[] readFallbackRoot() throws NamingException
    {
        if (!baseDN.isEmpty())
            return new DN[]{new DN(baseDN)};
        Attribute contexts = context().getAttributes("", new String[]{"namingContexts"}).get("namingContexts");
        if (contexts == null || contexts.size() == 0)
            return new DN[]{new DN("")};
        DN[] roots = new DN[contexts.size()];
        for (int i = 0; i < roots.length; i++)
            roots[i] = new DN(contexts.get(i).toString());
        return roots;
    }

    public DXNamingEnumeration unthreadedList(DN dn) throws NamingException
    {
        return unthreadedSearch(dn, "(objectClass=*)", SearchControls.ONELEVEL_SCOPE, new String[]{"1.1"});
    }

    public synchronized DXNamingEnumeration unthreadedSearch(DN base, String filter, int scope, String[] attributes) throws NamingException
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(scope);
        controls.setReturningAttributes(attributes);
        ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        NamingEnumeration<SearchResult> found = context().search(name(base), filter, controls);
        try
        {
            while (found.hasMore())
            {
                SearchResult r = found.next();
                results.add(new SearchResult(r.getNameInNamespace(), null, r.getAttributes(), false));
            }
        }
        finally
        {
            found.close();
        }
        return new DXNamingEnumeration(results);
    }

    public synchronized DXEntry unthreadedReadEntry(DN dn, String[] attributes) throws NamingException
    {
        return new DXEntry(context().getAttributes(name(dn), attributes), new DN(dn));
    }

    /**
     * oldEntry null: creates newEntry, leaving out attributes with no values. Otherwise, per attribute id:
     * only in newEntry: added; in both with other values: replaced by newEntry's values; only in oldEntry:
     * removed; unchanged: left alone.
     */
    public synchronized void unthreadedModify(DXEntry oldEntry, DXEntry newEntry) throws NamingException
    {
        if (oldEntry == null)
        {
            BasicAttributes atts = new BasicAttributes(true);
            NamingEnumeration<? extends Attribute> all = newEntry.getAll();
            while (all.hasMore())
            {
                Attribute att = all.next();
                if (att.size() > 0)
                    atts.put(att);
            }
            context().createSubcontext(name(newEntry.getDN()), atts).close();
            return;
        }
        ArrayList<ModificationItem> mods = new ArrayList<ModificationItem>();
        NamingEnumeration<? extends Attribute> atts = newEntry.getAll();
        while (atts.hasMore())
        {
            Attribute att = atts.next();
            Attribute old = oldEntry.get(att.getID());
            if (old == null && att.size() > 0)
                mods.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, att));
            else if (old != null && !sameValues(old, att))
                mods.add(att.size() == 0
                        ? new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(att.getID()))
                        : new ModificationItem(DirContext.REPLACE_ATTRIBUTE, att));
        }
        atts = oldEntry.getAll();
        while (atts.hasMore())
        {
            Attribute old = atts.next();
            if (newEntry.get(old.getID()) == null)
                mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(old.getID())));
        }
        if (!mods.isEmpty())
            context().modifyAttributes(name(newEntry.getDN()), mods.toArray(new ModificationItem[0]));
    }

    private static boolean sameValues(Attribute a, Attribute b) throws NamingException
    {
        if (a.size() != b.size())
            return false;
        for (int i = 0; i < b.size(); i++)
            if (!a.contains(b.get(i)))
                return false;
        return true;
    }
}
