// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer.broker;

/** Accepts queries that run later on a broker's worker thread. */
public interface DataBrokerQueryInterface
{
    DataQuery extendedRequest(DataQuery q);
}
