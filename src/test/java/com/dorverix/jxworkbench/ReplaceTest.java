/*
 * Exercises JXWReplaceGUI against the shared in-process directory. Dialogs are built and filled on
 * the event thread by gui, then run with doOK or doDryRun. results reads the rows of the Results
 * dialog back as text, with highlighted ranges marked in brackets, while values checks what the
 * server actually holds. The tests cover plain and regular-expression finds, replace-all, <$name>
 * attribute tags, error messages, a server without a schema, and the offsets FindQuery computes
 * for matches and replacements.
 */
package com.dorverix.jxworkbench;

import static org.junit.Assert.*;

import com.ca.commons.cbutil.CBDialog;
import com.ca.commons.jndi.ConnectionData;
import com.ca.commons.naming.DN;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter.Highlight;

import org.junit.BeforeClass;
import org.junit.Test;

/** Find and replace across entries through JXWReplaceGUI, as the Workbench menu opens it. */
public class ReplaceTest
{
    /**
     * Shared by all the tests; withoutASchemaTheAttributeIsTypedIn reconnects it to the main
     * directory afterwards.
     */
    static JXWBrowser browser;
    static final String ALICE = "cn=Alice Archer,ou=People,o=example", BOB = "cn=Bob Baker,ou=People,o=example",
            CAROL = "cn=Carol Cole,ou=Staff,o=example";

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDirectory.start();
        browser = TestDirectory.browser();
    }

    /**
     * Builds and fills the dialog on the event thread and waits. find picks the find-only form, so
     * the replace field is only set when find is false. full picks the whole tree over the
     * subtree, and regexp picks a pattern over plain text.
     */
    static JXWReplaceGUI gui(boolean find, String att, String text, String replace, boolean full, boolean regexp) throws Exception
    {
        JXWReplaceGUI[] g = new JXWReplaceGUI[1];
        SwingUtilities.invokeAndWait(() -> {
            g[0] = new JXWReplaceGUI(browser, find);
            g[0].searchAttributeCombo.setSelectedItem(att);
            g[0].findValue.setText(text);
            if (!find) g[0].replaceValue.setText(replace);
            (full ? g[0].fullTree : g[0].subTree).setSelected(true);
            (regexp ? g[0].regExp : g[0].plainText).setSelected(true);
        });
        return g[0];
    }

    /** The rows of the Results dialog as shown ("dn | old | new", highlights in brackets); closes it. */
    static List<String> results() throws Exception
    {
        JDialog d = null;
        // Polls up to 200 times, 100 ms apart. A showing "No Results" dialog is disposed and fails
        // the test at once; the Results dialog must be a CBDialog.
        for (int i = 0; i < 200 && d == null; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && "No Results".equals(((JDialog) w).getTitle()))
                {
                    SwingUtilities.invokeAndWait(w::dispose);
                    fail("No Results");
                }
                else if (w.isShowing() && w instanceof CBDialog && "Results".equals(((JDialog) w).getTitle())) d = (JDialog) w;
        assertNotNull("no Results dialog", d);
        JTable t = table(d);
        List<String> rows = new ArrayList<>();
        CBDialog dialog = (CBDialog) d;
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < t.getRowCount(); r++)
            {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < t.getColumnCount(); c++)
                {
                    // Each cell is rendered as the table would show it, so the renderer's own text
                    // and highlights are what gets read.
                    JTextArea a = (JTextArea) t.prepareRenderer(t.getCellRenderer(r, c), r, c);
                    StringBuilder cell = new StringBuilder(a.getText());
                    List<Highlight> hs = new ArrayList<>(Arrays.asList(a.getHighlighter().getHighlights()));
                    // Highlights are sorted by start, last first, so inserting brackets never
                    // shifts one still to handle. For 'Alice Archer' with hits 4..5 and 10..11,
                    // ']' goes in at 11 and '[' at 10 first, then at 5 and 4.
                    hs.sort((x, y) -> y.getStartOffset() - x.getStartOffset());
                    for (Highlight h : hs)
                        if (h.getEndOffset() > h.getStartOffset())
                            cell.insert(h.getEndOffset(), ']').insert(h.getStartOffset(), '[');
                    // Columns are joined with ' | ', giving 'dn | old | new' for replace results.
                    row.append(c == 0 ? "" : " | ").append(cell);
                }
                rows.add(row.toString());
            }
            // Cancelling the dialog keeps the next results call from finding it again.
            dialog.doCancel();
        });
        return rows;
    }

    static JTable table(Component c)
    {
        if (c instanceof JTable) return (JTable) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (table(child) != null) return table(child);
        return null;
    }

    static List<String> values(String dn, String att) throws Exception
    {
        // Reads straight from the server, so it shows what was written rather than what the
        // browser displays.
        return Arrays.asList(TestDirectory.server.getEntry(dn).getAttributeValues(att));
    }

    @Test
    public void findShowsEachMatchingValueWithItsMatchesHighlighted() throws Exception
    {
        // A plain 'e' over cn in the whole tree gives one row per matching value, with every
        // occurrence highlighted.
        gui(true, "cn", "e", null, true, false).doOK();
        assertEquals(Arrays.asList(ALICE + " | Alic[e] Arch[e]r", BOB + " | Bob Bak[e]r", CAROL + " | Carol Col[e]"), results());
        gui(true, "description", "ny", null, true, false).doOK();
        // The long description appears with a leading '...' before the match.
        assertEquals(Arrays.asList("ou=People,o=example | ...yone in the compa[ny]"), results());

        // A saved filter that excludes sn=Baker is written to the settings folder, so the dialog's
        // filter list can offer it.
        Files.writeString(new File(TestDirectory.settings, "search_filters.txt").toPath(), "notBob=(!(sn=Baker))\n");
        // A subtree search with a pattern capturing the first letter of the mail address; only the
        // matched part, up to '@', is highlighted.
        JXWReplaceGUI g = gui(true, "mail", "^(\\w)\\w*@", null, false, true);
        g.filterList.setSelectedItem("notBob");
        // ou=People is read and expanded as the subtree base. Carol lies outside it and Bob is
        // excluded by the filter, which leaves only Alice.
        SwingUtilities.invokeAndWait(() -> browser.getTree().readAndExpandDN(new DN("ou=People,o=example")));
        g.doOK();
        assertEquals(Arrays.asList(ALICE + " | [alice@]example.com"), results());
    }

    @Test
    public void testChangesNothingAndReplaceAllWritesTheNewValues() throws Exception
    {
        JXWReplaceGUI g = gui(false, "description", "cats", "dogs", true, false);
        g.replaceAll.setSelected(true);
        // The dry run shows the same rows a real run would but leaves the directory unchanged.
        // Alice's other description value is untouched either way.
        g.doDryRun();
        assertEquals(Arrays.asList(ALICE + " | likes [cats] | likes [dogs]"), results());
        assertEquals(Arrays.asList("team lead", "likes cats"), values(ALICE, "description"));

        g.doOK();
        assertEquals(Arrays.asList(ALICE + " | likes [cats] | likes [dogs]"), results());
        assertEquals(Arrays.asList("team lead", "likes dogs"), values(ALICE, "description"));
    }

    @Test
    public void attributeTagsTakeEachEntrysValues() throws Exception
    {
        // <$sn> stands for each entry's own sn value. For Bob, '(\w+) Baker' matches and $1 is
        // 'Bob', giving 'Baker, Bob'.
        gui(false, "cn", "(\\w+) <$sn>", "<$sn>, $1", true, true).doDryRun();
        assertEquals(Arrays.asList(ALICE + " | [Alice Archer] | [Archer, Alice]", BOB + " | [Bob Baker] | [Baker, Bob]",
                CAROL + " | [Carol Cole] | [Cole, Carol]"), results());

        // an inserted value is taken literally, the user's own $1 still counts
        TestDirectory.server.modify(BOB, new Modification(ModificationType.ADD, "description", "costs $5 \\ each"));
        SwingUtilities.invokeAndWait(() -> browser.getTree().readAndExpandDN(new DN(BOB)));
        // The subtree here is Bob's own entry, read again after the change so the tree holds his
        // new description.
        JXWReplaceGUI g = gui(false, "sn", "^(\\w+)$", "$1 <$description>", false, true);
        g.replaceAll.setSelected(true);
        g.doOK();
        assertEquals(Arrays.asList(BOB + " | [Baker] | [Baker costs $5 \\ each]"), results());
        assertEquals(Arrays.asList("Baker costs $5 \\ each"), values(BOB, "sn"));
        // Bob's sn and description are put back so other tests see the LDIF's values.
        TestDirectory.server.modify(BOB, new Modification(ModificationType.REPLACE, "sn", "Baker"),
                new Modification(ModificationType.DELETE, "description"));
    }

    @Test
    public void unknownTagShowsTheErrorAndSearchesNothing() throws Exception
    {
        // The answer future starts before doOK, so it is already polling when the error dialog
        // appears.
        CompletableFuture<String> error = TestDirectory.answer("OK");
        gui(true, "cn", "Alice<$Sn>", null, true, false).doOK();
        // Tags are case-sensitive: <$sn> works elsewhere, but Sn is listed as unknown, and the
        // search does not run.
        assertTrue(error.get(), error.get().contains("unknown: \n * Sn\n"));
        CompletableFuture<String> none = TestDirectory.answer("OK");
        gui(true, "cn", "nobody", null, true, false).doOK();
        assertEquals("No matching results were found", none.get());
        while (Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing())) Thread.sleep(50);
        CompletableFuture<String> badPattern = TestDirectory.answer("OK");
        // An unbalanced regular expression gives the same no-results message rather than an error.
        gui(true, "cn", "(Alice", null, true, true).doOK();
        assertEquals("No matching results were found", badPattern.get());
    }

    @Test
    public void withoutASchemaTheAttributeIsTypedIn() throws Exception
    {
        // A second in-memory server on a free loopback port, with its schema turned off and loaded
        // from the same LDIF.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.setSchema(null);
        InMemoryDirectoryServer bare = new InMemoryDirectoryServer(config);
        bare.importFromLDIF(true, "stubs/example.ldif");
        bare.startListening();
        ConnectionData cd = TestDirectory.connection();
        cd.port = bare.getListenPort();
        // A separate browser connects to it, and its dialog takes the attribute typed into
        // searchAttributeTextField.
        JXWBrowser noSchema = new JXWBrowser();
        noSchema.connect(cd);
        JXWReplaceGUI[] g = new JXWReplaceGUI[1];
        SwingUtilities.invokeAndWait(() -> {
            g[0] = new JXWReplaceGUI(noSchema, true);
            g[0].searchAttributeTextField.setText("sn");
            g[0].findValue.setText("Bak");
            g[0].fullTree.setSelected(true);
        });
        g[0].doOK();
        assertEquals(Arrays.asList(BOB + " | [Bak]er"), results());
        bare.shutDown(true);
        browser.connect(TestDirectory.connection()); // the host keeps the last connection's schema
    }

    @Test
    public void regionsDoNotOverlapAndFollowTheReplacements() throws Exception
    {
        JXWReplaceGUI.FindQuery q = new JXWReplaceGUI.FindQuery();
        DN dn = new DN(ALICE);
        // In 'aaaxa', plain 'aa' matches only at 0..2, since the rest leaves no two adjacent a's.
        // The replacement 'b' then spans 0..1 of 'baxa'.
        JXWReplaceGUI.FindResult r = q.processSearchReplaceText("aaaxa", "aa", "b", dn, true);
        assertArrayEquals(new int[][]{{0}, {2}, {0}, {1}}, new int[][]{r.findStart, r.findEnd, r.replaceStart, r.replaceEnd});
        assertEquals("baxa", r.getReplacementText());
        // Replacement offsets follow the growth: each 'a' becomes 'aa', so the second match at 3
        // moves to 4 after the first adds one character.
        r = q.processSearchReplaceText("xaxa", "a", "aa", dn, true);
        assertArrayEquals(new int[][]{{1, 4}, {3, 6}}, new int[][]{r.replaceStart, r.replaceEnd});
        assertEquals("xaaxaa", r.getReplacementText());
        // An empty search text gives null rather than matching everywhere.
        assertNull(q.processSearchReplaceText("abc", "", "x", dn, true));

        // With a pattern, groups are reordered. 'a1' at 0..2 becomes '1=a' at 0..3, and 'b22' at
        // 3..6 shifts by one to become '22=b' at 4..8.
        r = q.processSearchReplaceText("a1 b22.", Pattern.compile("([a-z])(\\d+)"), "$2=$1", dn, true);
        assertArrayEquals(new int[][]{{0, 3}, {2, 6}, {0, 4}, {3, 8}}, new int[][]{r.findStart, r.findEnd, r.replaceStart, r.replaceEnd});
        assertEquals("1=a 22=b.", r.getReplacementText());
        // No match also gives null.
        assertNull(q.processSearchReplaceText("abc", Pattern.compile("\\d"), "x", dn, true));

        // a subtree search gives the base entry itself an empty name
        q = new JXWReplaceGUI.FindQuery(null, browser, dn, "(cn=*)", false, true, false, "cn", new ArrayList<>(), "A", null);
        // An empty relative name maps back to the base DN itself.
        assertEquals(dn, q.getDN(""));
    }
}
