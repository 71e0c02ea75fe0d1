// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.naming;

import java.util.ArrayList;
import javax.naming.InvalidNameException;

/** An LDAP distinguished name as a list of RDNs; index 0 is the lowest (first in the string). */
public class DN
{
    private final ArrayList<RDN> rdns = new ArrayList<RDN>();

    public DN()
    {
    }

    /** Parses LDAP DN text, splitting on commas that are not escaped or quoted; null or "" is the root DN. */
    public DN(String text)
    {
        if (text == null || text.trim().isEmpty())
            return;
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length())
            {
                part.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '"')
                quoted = !quoted;
            if (c == ',' && !quoted)
            {
                rdns.add(new RDN(part.toString()));
                part.setLength(0);
            }
            else
                part.append(c);
        }
        rdns.add(new RDN(part.toString()));
    }

    public DN(DN copy)
    {
        if (copy != null)
            rdns.addAll(copy.rdns);
    }

    public boolean isEmpty()
    {
        return rdns.isEmpty();
    }

    public int size()
    {
        return rdns.size();
    }

    public RDN getLowestRDN()
    {
        return rdns.isEmpty() ? null : rdns.get(0);
    }

    /** Makes this DN name a child of itself with the given RDN. */
    public void addChildRDN(RDN rdn) throws InvalidNameException
    {
        if (rdn == null || rdn.isEmpty())
            throw new InvalidNameException("empty RDN");
        rdns.add(0, rdn);
    }

    /** The DN one level up (the root DN for a single RDN or the root itself). */
    public DN getParent()
    {
        DN parent = new DN(this);
        if (!parent.rdns.isEmpty())
            parent.rdns.remove(0);
        return parent;
    }

    /** True if this DN is the argument or lies under it. */
    public boolean startsWith(DN ancestor)
    {
        int offset = rdns.size() - ancestor.rdns.size();
        if (offset < 0)
            return false;
        for (int i = 0; i < ancestor.rdns.size(); i++)
            if (!rdns.get(offset + i).equals(ancestor.rdns.get(i)))
                return false;
        return true;
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        for (RDN rdn : rdns)
            b.append(b.length() == 0 ? "" : ",").append(rdn);
        return b.toString();
    }

    public boolean equals(Object o)
    {
        return o instanceof DN && rdns.equals(((DN) o).rdns);
    }

    public int hashCode()
    {
        return rdns.hashCode();
    }
}
