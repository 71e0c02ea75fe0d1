// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.naming;

import java.util.Locale;

/** One relative distinguished name, e.g. "cn=Fred" (a multi-valued RDN is kept as one string). */
public class RDN
{
    private final String text;

    public RDN(String text)
    {
        this.text = text == null ? "" : text.trim();
    }

    public boolean isEmpty()
    {
        return text.isEmpty();
    }

    public String toString()
    {
        return text;
    }

    public boolean equals(Object o)
    {
        return o instanceof RDN && text.equalsIgnoreCase(((RDN) o).text);
    }

    public int hashCode()
    {
        return text.toLowerCase(Locale.ROOT).hashCode();
    }
}
