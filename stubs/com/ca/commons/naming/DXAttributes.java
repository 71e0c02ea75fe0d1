// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.naming;

import com.ca.commons.jndi.SchemaOps;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/** A set of DXAttributes; ids ignore case. Attributes put in are copied into DXAttributes. */
public class DXAttributes extends BasicAttributes
{
    public DXAttributes()
    {
        super(true);
    }

    public DXAttributes(Attributes atts)
    {
        super(true);
        if (atts == null)
            return;
        try
        {
            NamingEnumeration<? extends Attribute> all = atts.getAll();
            while (all.hasMore())
                put(all.next());
        }
        catch (NamingException e)
        {
            // the attributes read so far are kept
        }
    }

    public static void setDefaultSchema(SchemaOps schema)
    {
        DXAttribute.setDefaultSchema(schema);
    }

    public DXAttribute get(String id)
    {
        return (DXAttribute) super.get(id);
    }

    public Attribute put(Attribute att)
    {
        return super.put(att instanceof DXAttribute ? att : new DXAttribute(att));
    }
}
