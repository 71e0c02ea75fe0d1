// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.jndi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/** The attribute definitions of a server's schema, read once through JNDI. */
public class SchemaOps
{
    private static final String SYN = "1.3.6.1.4.1.1466.115.121.1.";
    /** octet string, binary, JPEG, certificate, certificate list, certificate pair */
    private static final HashSet<String> BINARY_SYNTAXES = new HashSet<String>(Arrays.asList(
            SYN + "40", SYN + "5", SYN + "28", SYN + "8", SYN + "9", SYN + "10"));

    private final TreeMap<String, String> syntaxes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final TreeMap<String, String> superiors = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public SchemaOps(DirContext ctx) throws NamingException
    {
        DirContext schema = ctx.getSchema("");
        NamingEnumeration<NameClassPair> defs = schema.list("AttributeDefinition");
        while (defs.hasMore())
        {
            Attributes def = schema.getAttributes("AttributeDefinition/" + defs.next().getName());
            String syntax = first(def.get("SYNTAX"));
            if (syntax != null && syntax.indexOf('{') > 0)
                syntax = syntax.substring(0, syntax.indexOf('{'));
            String sup = first(def.get("SUP"));
            Attribute names = def.get("NAME");
            for (int i = 0; names != null && i < names.size(); i++)
            {
                String name = names.get(i).toString();
                syntaxes.put(name, syntax == null ? "" : syntax.trim());
                if (sup != null)
                    superiors.put(name, sup);
            }
        }
    }

    private static String first(Attribute att) throws NamingException
    {
        return att == null || att.size() == 0 ? null : att.get(0).toString();
    }

    /** All attribute names the schema defines (aliases included), sorted ignoring case. */
    public ArrayList<String> getKnownAttributeNames() throws NamingException
    {
        return new ArrayList<String>(syntaxes.keySet());
    }

    /** The syntax OID of an attribute (inherited from its superiors if need be), or null if unknown. */
    public String getSyntax(String attName)
    {
        for (int depth = 0; attName != null && depth < 20; depth++)
        {
            String syntax = syntaxes.get(attName);
            if (syntax != null && !syntax.isEmpty())
                return syntax;
            attName = superiors.get(attName);
        }
        return null;
    }

    public boolean isBinary(String attName)
    {
        return BINARY_SYNTAXES.contains(getSyntax(attName));
    }

    public ArrayList<String> getBinaryAttributeNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        for (String name : syntaxes.keySet())
            if (isBinary(name))
                names.add(name);
        return names;
    }
}
