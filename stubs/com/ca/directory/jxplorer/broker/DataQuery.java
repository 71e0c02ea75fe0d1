// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer.broker;

import javax.naming.directory.SearchControls;

/** A piece of work run on a broker's worker thread (see DataBroker.extendedRequest). */
public class DataQuery
{
    /** search scope (a SearchControls scope) */
    protected int searchLevel = SearchControls.SUBTREE_SCOPE;

    private Exception exception;
    private boolean finished;

    public DataQuery()
    {
    }

    /** The query type (256 = extended request) is not needed by this stand-in. */
    public DataQuery(int type)
    {
    }

    /** The work itself; runs on the broker's worker thread. */
    public void doExtendedRequest(DataBroker b)
    {
    }

    public void setException(Exception e)
    {
        exception = e;
    }

    public Exception getException()
    {
        return exception;
    }

    public synchronized boolean isFinished()
    {
        return finished;
    }

    synchronized void setFinished()
    {
        finished = true;
        notifyAll();
    }

    public synchronized void waitUntilFinished()
    {
        try
        {
            while (!finished)
                wait();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
