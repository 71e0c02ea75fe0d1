// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.text.MessageFormat;

/** No translations are shipped, so every key is its own text. */
public class CBIntText
{
    public static String get(String key)
    {
        return key;
    }

    public static String get(String pattern, Object[] args)
    {
        return MessageFormat.format(get(pattern), args);
    }
}
