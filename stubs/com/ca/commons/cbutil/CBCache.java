// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

public class CBCache
{
    public static void cleanCache()
    {
        // the stand-in keeps no cache, so there is nothing to clear
    }
}
