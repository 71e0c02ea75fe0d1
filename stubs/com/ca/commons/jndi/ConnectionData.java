// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.jndi;

/** Where and as whom to connect; an empty userDN means an anonymous bind. */
public class ConnectionData
{
    public String host = "localhost";
    public int port = 389;
    public String baseDN = "";
    public String userDN = "";
    public char[] pwd;
}
