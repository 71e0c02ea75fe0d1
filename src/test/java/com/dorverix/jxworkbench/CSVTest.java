/*
 * Drives the JXWCSV dialog against a test directory server and checks the entries and files that
 * result. run opens the dialog the way the menu does, applies a test's option clicks, copies the
 * dialog's settings into JXWCSVFieldBuffer's static fields, starts the read or write and then
 * waits on the browser's broker. The tests cover export and re-import in both column modes, which
 * entries an export takes, which import lines are skipped, a second export pass, field escaping
 * and the duplicate-character check. The JXWCSVFieldBuffer settings are static and outlive each
 * test, so each test sets the ones it relies on.
 */
package com.dorverix.jxworkbench;

import static com.dorverix.jxworkbench.JXWCSVFieldBuffer.binaryHandlingEnum.*;
import static org.junit.Assert.*;

import com.ca.commons.cbutil.CBpbar;
import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.broker.DataQuery;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** CSV export and import through JXWCSV as the Workbench menu opens it. */
public class CSVTest
{
    static JXWBrowser browser;
    static JXWCSV csv;
    static final String ALICE = "cn=Alice Archer,ou=People,o=example", CAROL = "cn=Carol Cole,ou=Staff,o=example";

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDirectory.start();
        browser = TestDirectory.browser();
        csv = new JXWCSV(browser);
    }

    /** Shows the dialog as the menu does, sets the options, runs doOK's steps on f (the chosen file) and waits. */
    static void run(boolean save, File f, Runnable options) throws Exception
    {
        // The dialog is shown on the event thread, and the loop waits at most 200 × 50 ms = 10 s
        // for it to appear.
        SwingUtilities.invokeLater(save ? csv::showSaveUI : csv::showLoadUI);
        for (int i = 0; !csv.isShowing() && i < 200; i++) Thread.sleep(50);
        // The option clicks and the copy of the settings run in one event-thread task, so the
        // radio buttons and fields already hold the test's choices when they are read.
        SwingUtilities.invokeAndWait(() -> {
            options.run();
            JXWCSVFieldBuffer.useMultipleColumns = csv.multi.isSelected();
            JXWCSVFieldBuffer.columnDelimeter = csv.getControlCharacter(csv.columnDelimeterField);
            JXWCSVFieldBuffer.quoteChar = csv.getControlCharacter(csv.stringQuoteField);
            JXWCSVFieldBuffer.multiValuedAttDelimeter = csv.getControlCharacter(csv.mvaDelimeterField);
            JXWCSVFieldBuffer.escapeChar = csv.getControlCharacter(csv.escapeCharField);
            // If none of the three binary buttons is selected, binaryHandling keeps the value from
            // the previous run.
            if (csv.base64.isSelected()) JXWCSVFieldBuffer.binaryHandling = useBase64;
            else if (csv.hex.isSelected()) JXWCSVFieldBuffer.binaryHandling = useHex;
            else if (csv.ignore.isSelected()) JXWCSVFieldBuffer.binaryHandling = ignore;
            assertTrue(csv.validateData());
            if (save) csv.writeFile(f);
            else csv.doFileRead(f);
            csv.doCancel(); // as doOK's quit() after it starts the request
        });
        // The empty DataQuery goes through the same broker as the CSV request, and blocking on it
        // is how run waits before the caller checks the server.
        browser.getTree().getDataSource().extendedRequest(new DataQuery()).waitUntilFinished();
    }

    static Map<com.unboundid.ldap.sdk.DN, Entry> entries() throws Exception
    {
        // Keying by parsed DN and copying each result into a plain Entry makes the before and
        // after maps compare DNs and attributes only.
        Map<com.unboundid.ldap.sdk.DN, Entry> all = new HashMap<>();
        for (SearchResultEntry e : TestDirectory.server.search("o=example", SearchScope.SUB, "(objectClass=*)").getSearchEntries())
            all.put(e.getParsedDN(), new Entry(e.getDN(), e.getAttributes()));
        return all;
    }

    @Test
    public void exportThenImportGivesBackTheEntriesInBothColumnModes() throws Exception
    {
        // The added description holds a quote, semicolon, comma and backslashes, so each delimiter
        // and escape rule is exercised in both modes.
        TestDirectory.server.modify(ALICE, new Modification(ModificationType.ADD, "description", "say \"hi\"; bye, now \\ ok\\"));
        Map<com.unboundid.ldap.sdk.DN, Entry> before = entries();
        for (boolean multi : new boolean[]{false, true})
        {
            File f = new File(TestDirectory.settings, "tree" + multi + ".csv");
            run(true, f, () -> {
                (multi ? csv.multi : csv.single).doClick();
                (multi ? csv.hex : csv.base64).doClick();
                csv.fullTree.setSelected(true);
                csv.stringQuoteField.setText(multi ? "\"" : "");
                csv.escapeCharField.setText(multi ? "\"" : "\\");
            });
            String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            // In single-column mode there is no quote and backslash escapes the delimiters and
            // itself ("; " becomes "\; ", a trailing "\" becomes "\\"); in multi-column mode the
            // value is quoted, its quotes doubled and its backslashes left alone.
            assertTrue(text, text.contains(multi ? "\"say \"\"hi\"\"; bye, now \\ ok\\\"" : "say \"hi\"\\; bye\\, now \\\\ ok\\\\;"));
            // The photo's leading bytes appear as hex in multi-column mode and as Base64 in
            // single-column mode.
            assertTrue(text.contains(multi ? ",ffd8ffe0" : ",/9j/4AAQ"));
            // The three people are deleted so that the import has to recreate them exactly as they
            // were before.
            for (String dn : new String[]{ALICE, "cn=Bob Baker,ou=People,o=example", CAROL}) TestDirectory.server.delete(dn);
            run(false, f, () -> {});
            assertEquals(before, entries());
        }
    }

    @Test
    public void exportTakesTheSelectionOrTheSearchResultsAndCanLeaveBinaryOut() throws Exception
    {
        // Expanding ou=People makes it the tree selection that currentSelection exports.
        SwingUtilities.invokeAndWait(() -> browser.getTree().readAndExpandDN(new DN("ou=People,o=example")));
        File f = new File(TestDirectory.settings, "people.csv");
        run(true, f, () -> {
            csv.single.doClick();
            csv.ignore.doClick();
            csv.currentSelection.setSelected(true);
            csv.stringQuoteField.setText("");
            csv.escapeCharField.setText("\\");
        });
        List<String> lines = Files.readAllLines(f.toPath());
        assertEquals("dn,objectClass,cn,description,mail,ou,sn,telephoneNumber", lines.get(0));
        // Four lines are the header plus three rows, with Alice on the third, and no jpegPhoto
        // column because binary values are ignored.
        assertEquals(4, lines.size());
        // Commas inside the DN are escaped with a backslash because comma is the column delimiter.
        assertTrue(lines.get(2).startsWith("cn=Alice Archer\\,ou=People\\,o=example,"));
        // With search results showing, a full-tree export takes only the two listed entries, and
        // Base64 brings the jpegPhoto column back.
        SwingUtilities.invokeAndWait(() -> browser.showSearchResults(new DN("o=example"), List.of(new DN(ALICE), new DN(CAROL))));
        run(true, f, () -> { csv.base64.doClick(); csv.fullTree.setSelected(true); });
        lines = Files.readAllLines(f.toPath());
        // Selecting the first tab again puts the later tests back on the main tree.
        SwingUtilities.invokeAndWait(() -> browser.getTreeTabPane().setSelectedIndex(0));
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains(",jpegPhoto,"));
        assertTrue(lines.get(1).startsWith("cn=Alice Archer") && lines.get(2).startsWith("cn=Carol Cole"));
    }

    @Test
    public void importSkipsLinesOfTheWrongFieldCountAndNeedsADnColumn() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> browser.getTree().readAndExpandDN(new DN(CAROL)));
        File f = new File(TestDirectory.settings, "in.csv");
        // The header has five columns: Eve's line has six fields and must be skipped, while Fay's
        // ends in an empty field and so still has five.
        String lines = ",objectClass,cn,sn,jpegPhoto\n"
                + "cn=Dan Doe\\,ou=Staff\\,o=example,inetOrgPerson;top,Dan Doe,Doe,00ff\n"
                + "cn=Eve Extra\\,ou=Staff\\,o=example,inetOrgPerson;top,Eve Extra,Extra,,surplus\n"
                + "cn=Fay Fox\\,ou=Staff\\,o=example,inetOrgPerson;top,Fay Fox,Fox,\n";
        Runnable options = () -> { csv.single.doClick(); csv.hex.doClick(); csv.stringQuoteField.setText(""); csv.escapeCharField.setText("\\"); };
        // The first file names its first column "name" and uses Gus for Dan, so the missing Gus
        // entry shows that a file without a dn column imports nothing.
        Files.write(f.toPath(), ("name" + lines.replace("Dan", "Gus")).getBytes("UTF-8"));
        run(false, f, options);
        assertNull(TestDirectory.server.getEntry("cn=Gus Doe,ou=Staff,o=example"));
        Files.write(f.toPath(), ("dn" + lines).getBytes("UTF-8"));
        run(false, f, options);
        // The hex text "00ff" becomes the bytes 0 and 0xff, which as a signed Java byte is -1.
        assertArrayEquals(new byte[]{0, -1}, TestDirectory.server.getEntry("cn=Dan Doe,ou=Staff,o=example").getAttributeValueBytes("jpegPhoto"));
        assertNotNull(TestDirectory.server.getEntry("cn=Fay Fox,ou=Staff,o=example"));
        assertNull(TestDirectory.server.getEntry("cn=Eve Extra,ou=Staff,o=example"));
        // ou=Staff was read into the tree before the import, so this checks that Dan appears there
        // once, not twice.
        assertEquals(1, browser.getTree().getAllNodes(new DN("cn=Dan Doe,ou=Staff,o=example")).size());

        // Ignore leaves the binary value out; the line for Dan, who exists, is logged and skipped
        String person = ",inetOrgPerson;organizationalPerson;person;top,";
        // Dan already exists with sn Doe, so his line with sn Dee must change nothing, while Hal
        // is created without his photo.
        Files.write(f.toPath(), ("dn,objectClass,cn,sn,jpegPhoto\ncn=Dan Doe\\,ou=Staff\\,o=example" + person + "Dan Doe,Dee,00ff\n"
                + "cn=Hal Hill\\,ou=Staff\\,o=example" + person + "Hal Hill,Hill,00ff\n").getBytes("UTF-8"));
        run(false, f, () -> { options.run(); csv.ignore.doClick(); });
        assertFalse(TestDirectory.server.getEntry("cn=Hal Hill,ou=Staff,o=example").hasAttribute("jpegPhoto"));
        assertEquals("Doe", TestDirectory.server.getEntry("cn=Dan Doe,ou=Staff,o=example").getAttributeValue("sn"));
    }

    @Test
    public void aSecondPassStartsAfresh() throws Exception
    {
        File f = new File(TestDirectory.settings, "second.csv");
        JXWCSVExportUtil util = new JXWCSVExportUtil();
        FileWriter first = new FileWriter(f);
        first.write("left over\n");
        first.close(); // as saveTree and saveList leave it
        FileWriter second = util.prepareForSecondPass(first, f, new CBpbar(browser, "export", "second pass"));
        second.close();
        // Only a header line "dn" is left, so the earlier content was discarded rather than
        // appended to.
        assertEquals(List.of("dn"), Files.readAllLines(f.toPath()));
    }

    @Test
    public void fieldEscapingAndQuotingAreUndone()
    {
        String value = "a\\b,c;d\"\"e";
        // Each case is quote, escape and the expected escaped text; with quote "\0" nothing is
        // quoted, so "\" becomes "\\" and "," and ";" gain a backslash while the quotes stay as
        // they are.
        String[][] cases = {{"\0", "\\", "a\\\\b\\,c\\;d\"\"e"}, {"\"", "\\", "\"a\\b,c;d\\\"\\\"e\""},
                {"\"", "\"", "\"a\\b,c;d\"\"\"\"e\""}};
        for (String[] c : cases)
        {
            JXWCSVFieldBuffer.useMultipleColumns = false;
            JXWCSVFieldBuffer.columnDelimeter = ',';
            JXWCSVFieldBuffer.multiValuedAttDelimeter = ';';
            JXWCSVFieldBuffer.quoteChar = c[0].charAt(0);
            JXWCSVFieldBuffer.escapeChar = c[1].charAt(0);
            JXWCSVFieldBuffer field = new JXWCSVFieldBuffer(value);
            field.escape();
            assertEquals(c[2], field.toString());
            field.unescape();
            assertEquals(value, field.toString());
        }
    }

    @Test
    public void duplicateControlCharactersAreRefusedInTheModeThatUsesThem() throws Exception
    {
        // The static column mode is set before the dialog is built, so it opens in single-column
        // mode with the multi-value delimiter field enabled.
        JXWCSVFieldBuffer.useMultipleColumns = false;
        JXWCSV dialog = new JXWCSV(browser);
        assertTrue(dialog.mvaDelimeterField.isEnabled());
        dialog.mvaDelimeterField.setText(",");
        // The future gives the text of the message that validateData shows, which the test answers
        // with OK.
        CompletableFuture<String> error = TestDirectory.answer("OK");
        assertFalse(dialog.validateData());
        assertTrue(error.get().startsWith("Duplicate control characters"));
        // Multi-column mode disables the multi-value delimiter field, so its comma no longer
        // clashes with the column delimiter.
        dialog.multi.doClick();
        assertFalse(dialog.mvaDelimeterField.isEnabled());
        assertTrue(dialog.validateData());
        dialog.dispose();
    }
}
