// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.naming;

import com.ca.commons.jndi.SchemaOps;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/** An LDAP attribute whose values are Strings or byte arrays. */
public class DXAttribute extends BasicAttribute
{
    private static final HashSet<String> BINARY_NAMES = new HashSet<String>(Arrays.asList(
            "jpegphoto", "userpassword", "usercertificate", "cacertificate", "photo", "audio"));

    private static SchemaOps defaultSchema;

    public DXAttribute(String id)
    {
        super(id);
    }

    /** A copy of any attribute. */
    public DXAttribute(Attribute att)
    {
        super(att.getID());
        for (int i = 0; i < att.size(); i++)
        {
            try
            {
                add(att.get(i));
            }
            catch (NamingException e)
            {
                // a value that cannot be read is left out
            }
        }
    }

    public static void setDefaultSchema(SchemaOps schema)
    {
        defaultSchema = schema;
    }

    /** True if the attribute holds text, false if its values are binary. */
    public static boolean isString(String id)
    {
        if (id == null)
            return true;
        String name = id.toLowerCase(Locale.ROOT);
        if (name.endsWith(";binary"))
            return false;
        if (name.indexOf(';') >= 0)
            name = name.substring(0, name.indexOf(';'));
        if (defaultSchema != null && defaultSchema.getSyntax(name) != null)
            return !defaultSchema.isBinary(name);
        return !BINARY_NAMES.contains(name);
    }

    /** Sorts the values; strings ignoring case, byte arrays after them. */
    public void sort()
    {
        values.sort((a, b) -> {
            if (a instanceof String && b instanceof String)
                return ((String) a).compareToIgnoreCase((String) b);
            return (a instanceof String ? 0 : 1) - (b instanceof String ? 0 : 1);
        });
    }

    public Object[] getValues()
    {
        return values.toArray();
    }

    public String toDebugString()
    {
        StringBuilder b = new StringBuilder(getID()).append(" (").append(size()).append(" values)");
        for (Object v : values)
            b.append("\n  ").append(v instanceof byte[] ? "(" + ((byte[]) v).length + " bytes)" : String.valueOf(v));
        return b.toString();
    }

    /** "id: v1, v2" */
    public static String toFormattedString(Attribute att)
    {
        StringBuilder b = new StringBuilder(att.getID()).append(": ");
        for (int i = 0; i < att.size(); i++)
        {
            try
            {
                Object v = att.get(i);
                b.append(i == 0 ? "" : ", ").append(v instanceof byte[] ? "(" + ((byte[]) v).length + " bytes)" : String.valueOf(v));
            }
            catch (NamingException e)
            {
                b.append(i == 0 ? "" : ", ").append("?");
            }
        }
        return b.toString();
    }
}
