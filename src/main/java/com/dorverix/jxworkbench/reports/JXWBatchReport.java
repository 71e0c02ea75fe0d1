package com.dorverix.jxworkbench.reports;

import com.ca.commons.jndi.ConnectionData;
import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXAttribute;
import com.ca.commons.naming.DXAttributes;
import com.ca.directory.jxplorer.BatchJob;
import com.ca.directory.jxplorer.JXConfig;
import com.ca.directory.jxplorer.JXplorer;
import com.ca.directory.jxplorer.JXplorerBrowser;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;
import com.ca.directory.jxplorer.search.SearchModel;
import com.dorverix.jxworkbench.JXWConWin;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

/**
 * Runs a report without using the user interface.  BUT still loads using a template.
 * <p/>
 * A saved Connection template and a saved Report template are loaded; a saved search or an
 * LDAP filter (and base DN) may be provided as batch parameters.
 * <p/>
 * Arguments (only the first letter of an option is checked):
 * -h help ;
 * -con *my_connection* ; a saved connection
 * -pwd *.....* ; the password
 * -search *my_search* ; a saved search
 * -dn *ou=data* ; the base DN to search on
 * -filter *(objectClass=*)* ; an LDAP filter; currently you can either have a saved search or a filter, not both.
 * -template *my_report* ; a saved report template
 */
public class JXWBatchReport implements BatchJob
{
    // connection data
    String password = null;
    String connection = null;
    String dn = null;
    String filter = null;  // currently can have EITHER search OR filter...

    // report data

    String report = null;  // The report *template* to load
    String search = null;  // The search to load
    String input = null;   // The actual report .jasper or .jrxml file to use (or template to get more data from)
    String output = null;  // The filename/directory to save output in

    String[] outputFormats = new String[]{"HTML"};  // assume html unless something else is provided.

    // actual report data - set as above, or as loaded from templates
    File inputReportFile = null;
    File outputReportDir = null;

    JNDIDataBroker broker = null;

    // the 'owning' JxplorerBrowser; a place holder - need it to maintain compatibility with
    // any shared type code, even if things like connection windows don't actually have parents...
    JXplorerBrowser fakeBrowser = null;


    /**
     * Instantiates a JXWBatchReport
     */
    public JXWBatchReport()
    {
        fakeBrowser = new JXplorerBrowser();  // none-the-less, we still need some sort of parent - so here it is.
    }

    /**
     * Runs the batch report using the given command line arguments, then exits.
     *
     * @param jx   the browser
     * @param args the command line arguments, in a String Array
     */
    public void execute(JXplorer jx, String[] args)
    {
        try
        {
            // run through arguments and drop the appropriate data in settings.
            int i = 0;
            while (i < args.length)
            {
                String key = args[i++];

                if (key.charAt(0) != '-')
                    printHelpAndExit("unexpected parameter: '" + key + "'");


                try
                {
                    // Only the second character is checked, so "-con", "-c" and "-connection" all
                    // set connection. A bare "-" throws outside the inner catch and exits through
                    // the outer one. Unknown letters consume no value.
                    switch (key.charAt(1))
                    {
                        case 'c':
                            connection = args[i++];
                            break;
                        case 'd':
                            dn = args[i++];
                            break;
                        case 'f':
                            filter = args[i++];
                            break;
                        case 'h':
                            printHelpAndExit(null);
                            break;
                        case 'p':
                            password = args[i++];
                            break;

                        case 's':
                            search = args[i++];
                            break;
                        case 't':
                            report = args[i++];
                            break;
                        default:
                            // ignore command line arguments (like 'report') when they're aimed at modes like 'gui'
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    // The option was the last argument, so args[i++] ran past the end.
                    printHelpAndExit("no value for " + key + " parameter");
                }
            }

            // A saved search supplies its own filter, so the two are exclusive.
            if (filter != null && search != null)
            {
                printHelpAndExit("Cannot specify both a filter and a predefined search - please choose one");
            }

            // With neither given, the report covers every object.
            if (filter == null && search == null)
            {
                filter = "(objectClass=*)";
            }

            if (report != null && (input != null || output != null))
            {
                printHelpAndExit("Cannot specify a predefined report and input or output parameters");
            }

            if (connection == null)
            {
                printHelpAndExit("No directory connection provided - cannot run report without a -con parameter");
            }

            // first try searches (saved measures)
            if (search != null)
            {
                // Runs before the connection opens. A found search replaces both filter and dn, so
                // the search's baseDN (possibly null) overrides any -dn given.
                loadSearchTemplate();
            }

            // Now try a saved connection
            broker = openLDAPContext();


            // load the report file, output directory and formats from the saved report template
            loadReportTemplate();

            JasperApplication.initJasperProperties();
            JRLDAPQueryExecuter.setDefaultFilter(filter);
            JasperApplication dataSourceApp = new JasperApplication(broker, inputReportFile, outputReportDir, outputFormats, getReportDN());

            dataSourceApp.compile();
            dataSourceApp.runReport();

            // the viewer, when the template ticks it, is the only window shown: wait until it is closed
            while (Arrays.stream(Window.getWindows()).anyMatch(Window::isShowing)) Thread.sleep(500);

        } catch (Exception e)
        {
            e.printStackTrace();
            // printHelpAndExit never returns; it exits with -1, so the exit(0) below is reached
            // only when the report ran.
            printHelpAndExit("Error running report batch program: " + e.getMessage());
        }

        System.exit(0);
    }


    /**
     * Opens a directory connection using the saved connection template.
     *
     * @return the broker for the opened connection
     * @throws Exception
     */
    public JNDIDataBroker openLDAPContext() throws Exception
    {
        // note, a fake browser is OK here, because we don't need to display the UI for the window,
        // we only use it to read the saved connection details.

        JXWConWin connectionUI = new JXWConWin(fakeBrowser, null,
                JXConfig.getProperty("option.ssl.clientcerts"),
                JXConfig.getProperty("option.ssl.cacerts"),
                JXConfig.getProperty("option.ldap.referral"),
                JXConfig.getProperty("option.ldap.searchAliasBehaviour"));

        // load provided saved connection template.
        connectionUI.loadTemplate(connection);

        // get connection and password
        ConnectionData con = connectionUI.getConnectionData(password == null ? null : password.toCharArray());
        // A null password is passed on when -pwd is absent.
        JNDIDataBroker broker = new JNDIDataBroker();
        broker.openConnection(con);

        // use the connection's schema as the default for attributes
        DXAttribute.setDefaultSchema(broker.getSchemaOps());
        DXAttributes.setDefaultSchema(broker.getSchemaOps());

        return broker;
    }

    public void loadSearchTemplate()
    {
        SearchModel searchModel = new SearchModel();

        filter = searchModel.getFilter(search);

        // No saved search by that name: fall back to every object and keep any -dn from the
        // command line.
        if (filter == null)
        {
            filter = "(objectClass=*)";
            System.err.println("WARNING: Unable to find Saved Search '" + search + "'");
            return;
        }

        dn = searchModel.getValue(search, "baseDN");
    }

    public void loadReportTemplate()
    {
        // The dialog is built but never shown. loadTemplate fills its fields, and the getters read
        // them back. The getters also store report.sourceDir and report.outputDir in JXConfig.
        JXWReport reportUI = new JXWReport(fakeBrowser);
        reportUI.loadTemplate(report);
        inputReportFile = reportUI.getReportFile();
        outputReportDir = reportUI.getDestinationDirectory();
        outputFormats = reportUI.getOutputFormats();
    }

    /**
     * Returns null when no -dn was given and no saved search supplied a base DN.
     */
    public DN getReportDN()
    {
        if (dn != null)
            return new DN(dn);

        return null;
    }

    /**
     * Never returns: it always ends with System.exit(-1). The 50 ms pause lets earlier output
     * print before the usage text.
     */
    private void printHelpAndExit(String msg)
    {
        try
        {
            Thread.sleep(50);
        } catch (Exception e)
        {
        } // give prints a chance to *actually* print, to avoid scrambling messages.

        if (msg != null) System.out.println("\n" + msg + "\n");

        System.out.println(
                "JXWORKBENCH BATCH REPORT USAGE\n" +

                        "To run a report, setup a connection, report etc. in JXplorer, then use:\n" +
                        "  -report -con <connection name> -template <report name>\n" +
                        "  or \n" +
                        "  - report -con <connection name> [-pwd <password>]   [{-search <search name> | {[-dn <search base>] -filter <ldap filter>}}] -template <report name>\n" +
                        "e.g.:\n" +
                        "  -report -con my_connection -template my_report\n" +
                        "  -report -con my_con -in users.jasper -search active_users -pwd secret1\n" +

                        "Instead of using a search template, you can include an LDAP filter directly:\n" +

                        "  -report -con my_con -in fnord.jrxml -filter (objectClass=person)\n" +

                        "Only the first letter of an option is strictly required:\n" +

                        "  -report -c my_con -r new_users -s new_user_searxh \n" +
                        "  -report -c my_con -r all_users -f (objectClass=person) \n" +
                        "  -report -c localhost -r local_users -f (objectClass=person) -d ou=legal,o=example\n" +

                        "note: quick save connections do not require a password, other save types do.\n" +
                        "note: batch mode has no UI, *unless* 'viewer' option is set in report template." +

                        "see http://tooldocs.example for full documentation.\n" +

                        "");

        System.exit(-1);
    }

}
