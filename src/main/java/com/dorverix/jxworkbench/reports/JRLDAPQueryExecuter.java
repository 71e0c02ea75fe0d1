package com.dorverix.jxworkbench.reports;

import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;

import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

/**
 * Turns a "filter=...:dn=...:sort=..." query text into the filter, base DN and sort attribute used
 * by JRLDAPDataSource.
 */
public class JRLDAPQueryExecuter extends JRAbstractQueryExecuter
{
    /**
     * These are static and shared by every executer. A dn from setDefaultDN or a filter from
     * setDefaultFilter is used in place of the query's dn= or filter= part.
     */
    protected static JNDIDataBroker broker = null;
    protected static DN dn = null;
    protected static String defaultFilter = null;
    protected String filter;
    protected String sort;

    private static Logger log = Logger.getLogger(JRLDAPQueryExecuter.class.getName());

    protected JRLDAPQueryExecuter(JasperReportsContext jasperReportsContext, 
        JRDataset dataset,
        Map<String, ? extends JRValueParameter> parametersMap)
    {
        // call the superclass initialiser
        super(jasperReportsContext, dataset, parametersMap);

        // parse the query string into the filter, base dn and sort attribute
        parseQueryString(dataset.getQuery().getText(), parametersMap);

        System.out.println("*** JRLDAPQueryExecuter (constructor I)");
    }


    public void parseQueryString(String query, Map<String, ? extends JRValueParameter> parametersMap)
    {
        System.out.println("READ FILTER: " + query);

        // replace any parameters in the format $P{paramName}

        Pattern pattern = Pattern.compile("\\$P\\{(\\S+)\\}");
        Matcher m = pattern.matcher(query);
        StringBuffer buffy = new StringBuffer();
        while (m.find())
        {
            // Every $P{name} must name an entry in parametersMap with a non-null value. This runs
            // outside the try, so a missing one throws out of the constructor. quoteReplacement
            // keeps any $ or \ in the value literal.
            m.appendReplacement(buffy, Matcher.quoteReplacement(parametersMap.get(m.group(1)).getValue().toString()));
        }
        m.appendTail(buffy);
        query = buffy.toString();

        System.out.println("READ BUFFY: "+query);

        try
        {
            // Defaults for this parse: every object under the base DN, with no sorting.
            filter = (defaultFilter == null) ? "(objectClass=*)" : defaultFilter;
            sort = null;
            // tokenise out any results, parameters etc from query string

            String[] components = query.split(":");
            for (String component : components)
            {
               // The whole part is lower-cased, value included, so filter, DN and sort attribute
               // all reach the data source in lower case.
               component = component.toLowerCase();
               if (component.startsWith("filter="))
               {
                   if (defaultFilter == null) filter = component.substring(7);
               }
               else if (component.startsWith("dn="))
               {
                   if (dn == null) dn = new DN(component.substring(3));
               }
               else if (component.startsWith("sort="))
               {
                   sort = component.substring(5);
               }
               else
               {
                   System.out.println("XXX QUERY IGNORING: "+component);
               }
            }

            System.out.println("XXX Filter = "+filter+" DN = "+dn+" SORT ATT = "+sort);
            // With no DN at all, the first fallback root of the static broker is used. If the
            // broker is unset, the exception is caught below and dn stays null.
            if (dn == null)
            {
                dn = broker.readFallbackRoot()[0];
                log.warning("no dn provided: read default root as: "+dn.toString());
            }

            log.warning("REPORT USING FILTER: "+filter+" DN: "+dn.toString()
                    +(sort==null?" <no sorting> ":sort));

        }
        catch (Exception e)
        {
            log.severe("unable to parse query string: "+query+".  Expected (filter):dn ; e.g. '(objectClass=person):ou=legal,o=example'");
        }
    }

    public static void setDefaultJNDIBroker(JNDIDataBroker defaultBroker)
    {
        broker = defaultBroker;
    }

    public static void setDefaultDN(DN defaultDN)
    {
        dn = defaultDN;
    }

    public static void setDefaultFilter(String filter)
    {
        defaultFilter = filter;
    }


    protected JRLDAPQueryExecuter(JRDataset dataset, Map<String, ? extends JRValueParameter> parametersMap)
    {
         super(dataset, parametersMap);
    }

    public JRDataSource createDatasource() throws JRException
    {
        // broker may be set externally via setDefaultJNDIBroker

        return new JRLDAPDataSource(broker, dn, filter, sort);
    }

    public void close()
    {
    }

    public boolean cancelQuery() throws JRException
    {
        return false; // just finish - don't bother trying to cancel
    }

    protected String getParameterReplacement(String name)
    {
        // $P references are substituted in parseQueryString instead
        return null;
    }


    @Override
    protected void parseQuery()
    {

        super.parseQuery();
    }

}
