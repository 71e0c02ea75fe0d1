/*
 * Runs JXWReport on a JRXML template against the in-process directory and checks which of the
 * three people appear in the output. run writes the template into a temp folder, fills the dialog
 * and shows it while a background answer presses OK, then reads the HTML written. The tests cover
 * the whole directory against the selected unit, search-result mode, the query string's filter,
 * base DN, sort and parameter, and batch runs in a separate JVM driven by saved connection and
 * report templates.
 */
package com.dorverix.jxworkbench.reports;

import static org.junit.Assert.*;

import com.ca.commons.cbutil.CBSaveLoadTemplate;
import com.ca.commons.naming.DN;
import com.dorverix.jxworkbench.JXWBrowser;
import com.dorverix.jxworkbench.JXWConWin;
import com.dorverix.jxworkbench.TestDirectory;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reports, in the Run Reports dialog (explore and search mode) and as a batch command. */
public class ReportTest
{
    /**
     * The stub JRXML's text, which tests edit before each write.
     */
    static String example;
    static File dir;  // every run writes its report here again, newer than the report compiled before

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDirectory.start();
        example = new String(Files.readAllBytes(Paths.get("stubs/example.jrxml")), StandardCharsets.UTF_8);
        dir = Files.createTempDirectory("jxw-report").toFile();
    }

    /** Runs the dialog as Workbench > Run Reports does (OK pressed); gives back the HTML written. */
    static String run(JXWReport dialog, String jrxml, boolean fromSelection) throws Exception
    {
        // The template is rewritten on each run, so an edited query is picked up; its folder is
        // also the output folder.
        Files.write(new File(dir, "example.jrxml").toPath(), jrxml.getBytes(StandardCharsets.UTF_8));
        dialog.reportFileName.setText(new File(dir, "example.jrxml").getPath());
        dialog.outputDirName.setText(dir.getPath());
        dialog.outputViewer.setSelected(false);
        dialog.outputHTML.setSelected(true);
        (fromSelection ? dialog.currentSelection : dialog.reportDN).setSelected(true);
        // The answer starts before showUI, which blocks until the run closes the dialog, and
        // presses OK once the dialog shows.
        TestDirectory.answer("OK");
        dialog.showUI();  // returns when the report's query closes the dialog
        return new String(Files.readAllBytes(new File(dir, "example.html").toPath()), StandardCharsets.UTF_8);
    }

    static void assertPeople(String text, String... expected)
    {
        // Each of the three people must appear exactly when expected, so a missing or an extra
        // name fails, with that name as the message.
        for (String p : new String[]{"Alice Archer", "Bob Baker", "Carol Cole"})
            assertEquals(p, Arrays.asList(expected).contains(p), text.contains(p));
    }

    @Test(timeout = 120000)
    public void dialogWritesPdfAndHtmlOfTheDirectoryOrOfTheSelectedUnit() throws Exception
    {
        JXWBrowser browser = TestDirectory.browser();
        JXWReport dialog = new JXWReport(browser);
        // PDF is chosen along with HTML, so one run writes both files.
        dialog.outputPDF.setSelected(true);
        String html = run(dialog, example, false);
        assertPeople(html, "Alice Archer", "Bob Baker", "Carol Cole");
        File pdf = new File(new File(dialog.outputDirName.getText()), "example.pdf");
        assertPeople(new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1), "Alice Archer", "Bob Baker", "Carol Cole");
        // With ou=People read and expanded, the selection run leaves out Carol, who sits under
        // ou=Staff.
        browser.getTree().readAndExpandDN(new DN("ou=People,o=example"));
        assertPeople(run(dialog, example, true), "Alice Archer", "Bob Baker");
        browser.dispose();
    }

    @Test(timeout = 120000)
    public void searchModeReportsTheSearchResultsOnly() throws Exception
    {
        JXWBrowser browser = TestDirectory.browser();
        // Search results listing Alice and Carol put the browser in search mode, and the report
        // covers only those entries.
        browser.showSearchResults(new DN("o=example"), Arrays.asList(
                new DN("cn=Alice Archer,ou=People,o=example"), new DN("cn=Carol Cole,ou=Staff,o=example")));
        assertPeople(run(new JXWReport(browser), example, false), "Alice Archer", "Carol Cole");
        browser.dispose();
    }

    @Test(timeout = 120000)
    public void queryFilterDnSortAndParameter() throws Exception
    {
        // The mail field becomes dn, and the query is replaced by a surname parameter defaulting
        // to Baker, a filter for units or that surname, a base of ou=People and a sort on cn. In
        // replaceFirst's replacement, '\\$' yields a literal '$', so the file gets $P{surname}.
        String jrxml = example.replace("mail", "dn").replaceFirst("<queryString.*</queryString>",
                "<parameter name=\"surname\" class=\"java.lang.String\"><defaultValueExpression><![CDATA[\"Baker\"]]>"
                + "</defaultValueExpression></parameter><queryString language=\"ldap\">"
                + "<![CDATA[filter=(|(ou=*)(sn=\\$P{surname})):dn=ou=People,o=example:sort=cn]]></queryString>");
        JXWBrowser browser = TestDirectory.browser();
        String html = run(new JXWReport(browser), jrxml, false);
        assertPeople(html, "Bob Baker");
        // The People unit matches (ou=*) and appears as a dn cell, while ou=Staff lies outside the
        // base.
        assertTrue(html, html.contains(">ou=People,o=example<"));
        assertFalse(html, html.contains("ou=Staff"));
        assertTrue(html, html.indexOf("Bob Baker") < html.indexOf(">ou=People,o=example<"));  // sorted by cn, none last
        assertPeople(run(new JXWReport(browser), jrxml.replace("Baker", "Archer"), false), "Alice Archer"); // edited: compiled again
        browser.dispose();
    }

    static List<Component> all(Component c, List<Component> found)
    {
        // Adds the component and then all its descendants, depth-first, to found.
        found.add(c);
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) all(child, found);
        return found;
    }

    static void save(Component window, String template)
    {
        // Every template panel in the window saves under the given name into the shared settings
        // folder, where the batch process reads it.
        for (Component c : all(window, new ArrayList<>()))
            if (c instanceof CBSaveLoadTemplate)
            {
                ((CBSaveLoadTemplate) c).setCurrentTemplateName(template);
                ((CBSaveLoadTemplate) c).save();
            }
    }

    static Object[] batch(File workingDir, String... args) throws Exception
    {
        // The batch run is a separate JVM started through JXplorer's main class with -report,
        // using this test's classpath and settings folder.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djxplorer.config=" + TestDirectory.settings,
                "com.ca.directory.jxplorer.JXplorer", "-report"));
        cmd.addAll(Arrays.asList(args));
        // Output and errors are merged and read to the end before waiting, so a full pipe cannot
        // stall the child. The exit code and the text are returned together.
        Process p = new ProcessBuilder(cmd).directory(workingDir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new Object[]{p.exitValue(), out};
    }

    @Test(timeout = 180000)
    public void batchReportWritesTheSavedReportOrPrintsTheUsage() throws Exception
    {
        JXWBrowser browser = TestDirectory.browser();
        // A connection dialog is filled by component name with no password kept, then saved as the
        // template the batch run connects with.
        JXWConWin con = new JXWConWin(browser, browser.getDisplayLabel(), null, null, null, null);
        for (Component c : all(con, new ArrayList<>()))
        {
            if ("port".equals(c.getName())) ((JTextField) c).setText("" + TestDirectory.server.getListenPort());
            if ("host".equals(c.getName())) ((JTextField) c).setText("127.0.0.1");
            if ("baseDN".equals(c.getName())) ((JTextField) c).setText("o=example");
            if (c instanceof AbstractButton && "Don't Save Password".equals(((AbstractButton) c).getText()))
                ((AbstractButton) c).setSelected(true);
        }
        Files.write(new File(dir, "example.jrxml").toPath(), example.getBytes(StandardCharsets.UTF_8));
        JXWReport report = new JXWReport(browser);
        report.reportFileName.setText(new File(dir, "example.jrxml").getPath());
        report.outputViewer.setSelected(false);
        report.outputHTML.setSelected(true);
        save(con, "example");
        save(report, "here");  // no output folder chosen
        File workingDir = Files.createTempDirectory("jxw-working").toFile();
        // Run from a new working folder, the 'here' template writes example.html into that folder.
        assertEquals(0, batch(workingDir, "-con", "example", "-template", "here")[0]);
        assertTrue(new File(workingDir, "example.html").exists()); // an empty output folder is the working folder
        report.outputDirName.setText(dir.getPath());
        save(report, "people");
        // The base and filter on the command line narrow the run: Cole sits under ou=Staff, so
        // only Bob Baker is reported.
        Object[] r = batch(null, "-con", "example", "-template", "people", "-dn", "ou=People,o=example", "-filter", "(|(sn=Baker)(sn=Cole))");
        assertEquals(r[1].toString(), 0, r[0]);
        assertPeople(new String(Files.readAllBytes(new File(dir, "example.html").toPath()), StandardCharsets.UTF_8), "Bob Baker");
        // Each bad call pairs the text expected in the output with its arguments: one has no -con,
        // the other gives a filter along with -search. Both must fail and print the usage.
        for (String[] bad : new String[][]{{"without a -con", "-template", "people"},
                {"both a filter and", "-con", "example", "-filter", "(cn=*)", "-search", "s", "-template", "people"}})
        {
            r = batch(null, Arrays.copyOfRange(bad, 1, bad.length));
            assertNotEquals(0, r[0]);
            assertTrue(r[1].toString(), r[1].toString().contains(bad[0]) && r[1].toString().contains("BATCH REPORT USAGE"));
        }
        browser.dispose();
    }
}
