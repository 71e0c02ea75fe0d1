/*
 * Turns a report template into written files and/or a viewer window. A caller builds it either
 * around a JRLDAPDataSource that already holds the rows or around a broker and base DN for the
 * report's own 'ldap' query, may call compile(), and then calls runReport(). runReport fills the
 * compiled report with date parameters and hands the result to each requested format in turn.
 * initJasperProperties must have registered the ldap query executer before a report is compiled,
 * and progress notes go through JRLDAPDataSource's shared static monitor.
 */
package com.dorverix.jxworkbench.reports;

import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;
import net.sf.jasperreports.view.JasperViewer;

/**
 * Compiles a Jasper report (.jrxml) and fills it, either from a JRLDAPDataSource already holding
 * the data (search mode) or by running the report's own ldap query through a broker, then writes
 * the chosen formats to the output directory and/or shows the viewer.
 */
public class JasperApplication
{
    private static Logger log = Logger.getLogger(JasperApplication.class.getName());

    /**
     * Exactly one of dataSource and broker is set, depending on which public constructor was used,
     * and runReport branches on whether dataSource is null.
     */
    private final JRLDAPDataSource dataSource;  // null: the report's query is run through broker
    private final JNDIDataBroker broker;
    private final DN dn;
    private final File report;
    private final File outputDir;
    private final String[] formats;

    /**
     * Registers JRLDAPQueryExecuterFactory for the 'ldap' query language; must be called before a
     * report is compiled.
     */
    public static void initJasperProperties()
    {
        DefaultJasperReportsContext context = DefaultJasperReportsContext.getInstance();
        context.setProperty("net.sf.jasperreports.query.executer.factory.ldap", JRLDAPQueryExecuterFactory.class.getName());
        context.setProperty("net.sf.jasperreports.awt.ignore.missing.font", "true");
    }

    public JasperApplication(JRLDAPDataSource dataSource, File report, File outputDir, String[] formats)
    {
        this(dataSource, null, null, report, outputDir, formats);
    }

    public JasperApplication(JNDIDataBroker broker, File report, File outputDir, String[] formats, DN dn)
    {
        this(null, broker, dn, report, outputDir, formats);
    }

    private JasperApplication(JRLDAPDataSource dataSource, JNDIDataBroker broker, DN dn, File report, File outputDir, String[] formats)
    {
        this.dataSource = dataSource;
        this.broker = broker;
        this.dn = dn;
        this.report = report;
        this.outputDir = outputDir;
        // A null formats array becomes empty, so runReport then fills the report but writes and
        // shows nothing.
        this.formats = (formats == null) ? new String[0] : formats;
    }

    /**
     * The report's name without its .jrxml or .jasper extension.
     */
    private String baseName()
    {
        String name = report.getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, so "a.b.jrxml" gives "a.b"; dot > 0 keeps a name that starts
        // with its only dot, such as ".jasper", whole.
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    private boolean isCompiled()
    {
        return report.getName().toLowerCase().endsWith(".jasper");
    }

    private File compiledReport()
    {
        // A .jasper report is used as it is; a template is compiled beside itself, e.g.
        // dir/users.jrxml gives dir/users.jasper.
        return isCompiled() ? report : new File(report.getParentFile(), baseName() + ".jasper");
    }

    public boolean doesCompiledReportExist()
    {
        // When the report is itself the .jasper file it is compared with its own timestamp, so
        // this is true whenever the file exists.
        return compiledReport().exists() && compiledReport().lastModified() >= report.lastModified();
    }

    public void compile() throws JRException
    {
        // Nothing is compiled for a .jasper input; a template is compiled to compiledReport()'s
        // path.
        if (!isCompiled())
            JasperCompileManager.compileReportToFile(report.getPath(), compiledReport().getPath());
    }

    public void runReport() throws JRException
    {
        // Every parameter is a UTC timestamp in LDAP generalized-time form (fourteen digits and a
        // Z), so report filters can compare it with time attributes; the prior values step back
        // whole calendar units from now.
        DateTimeFormatter ldapTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("today", ldapTime.format(now));
        parameters.put("prior_day", ldapTime.format(now.minusDays(1)));
        parameters.put("prior_week", ldapTime.format(now.minusWeeks(1)));
        parameters.put("prior_month", ldapTime.format(now.minusMonths(1)));
        parameters.put("prior_year", ldapTime.format(now.minusYears(1)));

        // The fill reads the compiled file, so a .jrxml report must have been compiled first.
        String compiled = compiledReport().getPath();
        JasperPrint print;
        if (dataSource != null)
        {
            print = JasperFillManager.fillReport(compiled, parameters, dataSource);
        }
        else
        {
            // the statics are shared, so they are set again for every run
            JRLDAPQueryExecuter.setDefaultJNDIBroker(broker);
            JRLDAPQueryExecuter.setDefaultDN(dn);
            print = JasperFillManager.fillReport(compiled, parameters);
        }

        // The data source constructors and next() move progress up to 90, and 100 is set only
        // after every format has been handled.
        JRLDAPDataSource.setNote("writing report");
        JRLDAPDataSource.setProgress(90);

        for (String format : formats)
        {
            if (format == null)
                continue;
            format = format.toLowerCase();
            // Each output is named after the report with the format as extension, e.g. users.pdf
            // in the output directory.
            File out = new File(outputDir.getAbsoluteFile(), baseName() + "." + format);
            if (format.equals("pdf"))
                export(new JRPdfExporter(), print, new SimpleOutputStreamExporterOutput(out));
            else if (format.equals("html"))
                export(new HtmlExporter(), print, new SimpleHtmlExporterOutput(out));
            else if (format.equals("xml"))
                export(new JRXmlExporter(), print, new SimpleXmlExporterOutput(out));
            else if (format.equals("rtf"))
                export(new JRRtfExporter(), print, new SimpleWriterExporterOutput(out));
            else if (format.equals("pptx"))
                export(new JRPptxExporter(), print, new SimpleOutputStreamExporterOutput(out));
            else if (format.equals("docx"))
                export(new JRDocxExporter(), print, new SimpleOutputStreamExporterOutput(out));
            else if (format.equals("xls"))
                export(new JRXlsExporter(), print, new SimpleOutputStreamExporterOutput(out));
            else if (format.equals("viewer"))
                JasperViewer.viewReport(print, false);
            else
                log.warning("unknown report format: " + format);
        }

        JRLDAPDataSource.setProgress(100);
    }

    /**
     * The raw Exporter type lets one helper take every exporter; each call in runReport must pair
     * an exporter with the output type it expects, such as HtmlExporter with
     * SimpleHtmlExporterOutput.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void export(Exporter exporter, JasperPrint print, ExporterOutput output) throws JRException
    {
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setExporterOutput(output);
        exporter.exportReport();
    }
}
