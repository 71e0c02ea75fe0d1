// Stand-in for the host LDAP browser's interface of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer;

public interface BatchJob
{
    void execute(JXplorer jx, String[] args);
}
