// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.naming;

import java.util.ArrayList;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/** The attributes of one directory entry plus its DN. */
public class DXEntry extends DXAttributes
{
    private DN dn;

    public DXEntry()
    {
    }

    public DXEntry(Attribute att, DN dn)
    {
        put(att);
        this.dn = dn;
    }

    public DXEntry(Attributes atts, DN dn)
    {
        super(atts);
        this.dn = dn;
    }

    public DN getDN()
    {
        return dn;
    }

    public void setDN(DN dn)
    {
        this.dn = dn;
    }

    public String[] toIDStringArray()
    {
        ArrayList<String> ids = new ArrayList<String>();
        NamingEnumeration<String> e = getIDs();
        while (e.hasMoreElements())
            ids.add(e.nextElement());
        return ids.toArray(new String[0]);
    }
}
