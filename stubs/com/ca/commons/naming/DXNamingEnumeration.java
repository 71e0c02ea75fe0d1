// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.naming;

import java.util.ArrayList;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/** Search or list results, already read into a list; getName() of each is a full DN. */
public class DXNamingEnumeration implements NamingEnumeration<SearchResult>
{
    private final ArrayList<SearchResult> results;
    private int pos = 0;

    public DXNamingEnumeration(ArrayList<SearchResult> results)
    {
        this.results = results;
    }

    public int size()
    {
        return results.size();
    }

    public ArrayList<SearchResult> getArrayList()
    {
        return results;
    }

    public boolean hasMore()
    {
        return pos < results.size();
    }

    public SearchResult next()
    {
        return results.get(pos++);
    }

    public boolean hasMoreElements()
    {
        return hasMore();
    }

    public SearchResult nextElement()
    {
        return next();
    }

    public void close()
    {
    }
}
