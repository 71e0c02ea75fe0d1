// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer.broker;

import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXEntry;
import com.ca.commons.naming.DXNamingEnumeration;
import java.util.concurrent.LinkedBlockingQueue;
import javax.naming.NamingException;

/** Directory access: synchronous calls, plus queries queued on one worker thread. */
public abstract class DataBroker implements DataBrokerQueryInterface
{
    private final LinkedBlockingQueue<DataQuery> queue = new LinkedBlockingQueue<DataQuery>();
    private Thread worker;

    /** oldEntry null: create newEntry; else change the entry from oldEntry's attributes to newEntry's. */
    public abstract void unthreadedModify(DXEntry oldEntry, DXEntry newEntry) throws NamingException;

    /** The children one level below dn. */
    public abstract DXNamingEnumeration unthreadedList(DN dn) throws NamingException;

    /** Reads one entry; attributes null means all of them. */
    public abstract DXEntry unthreadedReadEntry(DN dn, String[] attributes) throws NamingException;

    /** scope 0/1/2 = object/one level/subtree; attributes null means all of them. */
    public abstract DXNamingEnumeration unthreadedSearch(DN base, String filter, int scope, String[] attributes) throws NamingException;

    public synchronized DataQuery extendedRequest(DataQuery q)
    {
        if (worker == null)
        {
            worker = new Thread(this::runQueries, "broker worker");
            worker.setDaemon(true);
            worker.start();
        }
        queue.add(q);
        return q;
    }

    private void runQueries()
    {
        while (true)
        {
            DataQuery q;
            try
            {
                q = queue.take();
            }
            catch (InterruptedException e)
            {
                return;
            }
            try
            {
                q.doExtendedRequest(this);
            }
            catch (RuntimeException e)
            {
                q.setException(e);
            }
            finally
            {
                q.setFinished();
            }
        }
    }
}
