/*
 * Drives registration, the Workbench menu, the password vault and saved connection templates
 * against one shared browser and in-process directory. The tests share state that carries from one
 * to the next: the browser and its JXWMainMenu, the settings folder's jxconfig.txt and
 * connections.txt, and the vault key held in JXWVault's static field. Dialogs are answered by
 * background futures chained in answering, which wait for each dialog in turn while the action
 * runs. Templates are written through save and read back raw through templates. The later tests
 * set the licence property and the licenced flag themselves.
 */
package com.dorverix.jxworkbench;

import static org.junit.Assert.*;

import com.ca.directory.jxplorer.JXConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Registration, unregistration, saved connection passwords and the password vault, from right behind the licence check; the tests run in name order (b adds the Workbench menu). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceAndVaultTest
{
    /**
     * Alice's entry gets PWD as its userPassword in setUp, so a connection built from a template
     * only binds when the template gives back exactly this password.
     */
    static final String ALICE = "cn=Alice Archer,ou=People,o=example", PWD = "s3cret";
    /**
     * One browser serves the whole class, so its menu bar state carries over from test to test.
     */
    static JXWBrowser browser;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDirectory.start();
        // REPLACE sets the value whether or not the entry already had one.
        TestDirectory.server.modify(ALICE, new Modification(ModificationType.REPLACE, "userPassword", PWD));
        browser = TestDirectory.browser();
    }

    @Test(timeout = 60000)
    public void a_registrationRefusesInvalidKeys() throws Exception
    {
        JXWMainMenu menu = (JXWMainMenu) browser.getJMenuBar();
        JXWRegister register = new JXWRegister(menu, browser);
        // Four keys are tried: an empty one, one with no base64 letters, one with a space and '!',
        // and one that is well-formed base64 of 256 bytes. That last one means the refusal cannot
        // come from decoding alone.
        for (String key : new String[]{"", "%%%%", "not base64!", Base64.getEncoder().encodeToString(new byte[256])})
        {
            register.email.setText("Some User");
            register.key.setText(key);
            // doOK runs while a background future waits for the dialog, presses OK and records its
            // message. A list holding exactly one message shows that one dialog appeared per key.
            assertEquals(List.of("Licence key invalid"), answering(register::doOK, new String[]{"OK"}));
        }
        // A refused key must leave no trace: neither property is written, the flag stays false and
        // File still offers the upgrade.
        assertNull(JXConfig.getProperty("licencedUser"));
        assertNull(JXConfig.getProperty("licenceKey"));
        assertFalse(browser.isLicenced());
        assertEquals("Upgrade to JXWorkBench", menu.getMenu(0).getItem(0).getText());
        register.dispose();
    }

    @Test
    public void b_workbenchMenuIsAddedWithVaultItemsOff()
    {
        JXWMainMenu menu = (JXWMainMenu) browser.getJMenuBar();
        menu.addWorkBenchMenu();
        List<String> names = new ArrayList<>(), items = new ArrayList<>();
        for (int i = 0; i < menu.getMenuCount(); i++) names.add(menu.getMenu(i).getText());
        // The Workbench menu goes in fourth of five, between Security and Help.
        assertEquals(List.of("File", "Search", "Security", "Workbench", "Help"), names);
        // Only JMenuItem children are listed, so separators drop out. Disabled items get an '
        // (off)' suffix, so the enabled state is checked in the same list.
        for (Component c : menu.getMenu(3).getMenuComponents())
            if (c instanceof JMenuItem) items.add(((JMenuItem) c).getText() + (c.isEnabled() ? "" : " (off)"));
        // Both vault items stay off because no vault key has been set yet in this settings folder.
        assertEquals(List.of("Find...", "Replace...", "Export CSV", "Import CSV", "Enter Vault Key (off)",
                "Manage Password Vault", "Clear Password Vault (off)", "Run Reports"), items);
    }

    @Test(timeout = 120000)
    public void c_vaultIsSetUpChangedAndCleared() throws Exception
    {
        JXWMainMenu menu = (JXWMainMenu) browser.getJMenuBar();
        JXConfig.setProperty("licencedUser", "Some User");
        browser.licenced = true; // right behind the check: File > Connect opens the menu's JXWConWin
        // manage answers the manager dialog with OK plus the keys, then returns the message of the
        // dialog after it. Mismatched and empty keys are refused and leave the vault off.
        assertEquals("The new keys do not match.", manage("key-1", "key-2"));
        assertEquals("The vault key may not be empty.", manage("", ""));
        assertFalse(JXWVault.isEnabled());
        assertEquals("The Password Vault key has been set.", manage("first-key", "first-key"));
        assertTrue(JXWVault.isEnabled() && menu.vaultKey.isEnabled() && menu.vaultClear.isEnabled());
        assertEquals("first-key", new String(JXWVault.getKey()));
        // The config file is read raw to show that it holds a vault check value but never the key
        // itself.
        String config = new String(Files.readAllBytes(new File(TestDirectory.settings, "jxconfig.txt").toPath()));
        assertTrue(config.contains("vault.check=") && !config.contains("first-key"));

        // Two templates get the same connection details, one choosing the vault and one the quick
        // save. This lets the later key change be seen to recode only the vault password.
        save("vault", w -> w.useVault);
        save("quick", w -> w.savePassword);
        // Opening and closing it here builds the dialog before the key change, so a later load can
        // show that it reads the recoded file.
        close(menuConWin(menu)); // the menu builds its dialog once and keeps it
        // The vault password as stored under the first key, kept for comparison after the change.
        String before = templates().getProperty("vault.password");
        // With three keys, the manager takes the current key and then the new one twice. A wrong
        // current key leaves the key in memory unchanged.
        assertEquals("Wrong Password Vault key.", manage("bad-key", "second-key", "second-key"));
        assertEquals("first-key", new String(JXWVault.getKey()));
        // The appended VS. entry checks that a key change keeps an entry it cannot decode instead
        // of failing on it.
        Files.write(new File(TestDirectory.settings, "connections.txt").toPath(), "broken.password=VS.AAAA\n".getBytes(),
                StandardOpenOption.APPEND); // no key decodes it
        // The change succeeds despite that entry, which is kept verbatim. The vault template's
        // password is re-encoded, so its stored text differs from before.
        assertEquals("The Password Vault key has been set.", manage("first-key", "second-key", "second-key"));
        assertEquals("VS.AAAA", templates().getProperty("broken.password"));
        String after = templates().getProperty("vault.password");
        assertTrue(after.startsWith("VS.") && !after.equals(before));
        JXWConWin win = menuConWin(menu);
        win.loadTemplate("vault"); // reads the recoded file, not the one it was built with
        assertEquals(PWD, password(win));
        close(win);
        // substring(3) strips the 'VS.' prefix. Decoding with the old key must not give the
        // password back, which shows the new key was used.
        assertNotEquals(PWD, new JXWSaveLoadTemplate("connections.txt").decodePassword(after.substring(3), "first-key"));

        // lock drops the key from memory only, so vault.check stays in the config and the vault
        // remains enabled but locked.
        lock();
        // doClick is queued on the event thread so the key prompt can block there while the
        // background answer presses OK with nothing typed.
        answering(() -> SwingUtilities.invokeLater(menu.vaultKey::doClick), new String[]{"OK"}); // empty key: refused
        JXWVault.enterVaultKey(browser); // a template's prompt stays quiet after a refusal (else it hangs to the timeout)
        assertNull(JXWVault.getKey());
        // Typing the current key at the prompt restores it in memory without setting a new one.
        answering(() -> SwingUtilities.invokeLater(menu.vaultKey::doClick), new String[]{"OK", "second-key"});
        assertEquals("second-key", new String(JXWVault.getKey()));

        // No at the confirmation keeps the vault. Yes clears it, turns both vault items off and
        // drops the key.
        answering(() -> JXWVault.clearVault(browser), new String[]{"No"});
        assertTrue(JXWVault.isEnabled());
        answering(() -> JXWVault.clearVault(browser), new String[]{"Yes"});
        assertFalse(JXWVault.isEnabled() || menu.vaultKey.isEnabled() || menu.vaultClear.isEnabled());
        assertNull(JXWVault.getKey());
        win = menuConWin(menu);
        win.forgetPassword.setSelected(true);
        ((JXWSaveLoadTemplate) find(win, null)).save(); // saves "vault" again, and writes back no erased password
        close(win);
        // After clearing, both the vault and the quick-save passwords read back as empty strings
        // rather than missing keys.
        assertEquals("", templates().getProperty("vault.password"));
        assertEquals("", templates().getProperty("quick.password"));
    }

    @Test(timeout = 120000)
    public void d_connectionTemplatesKeepThePasswordAsChosen() throws Exception
    {
        JXConfig.setProperty("vault.check", null); // no vault, whatever c left
        JXConfig.setProperty("licencedUser", "Some User");
        // A vault key is set so the vs template can be encoded.
        manage("vault-key", "vault-key");
        save("qs", w -> w.savePassword);
        save("vs", w -> w.useVault);
        save("none", w -> w.forgetPassword);
        Properties t = templates();
        // Each choice stores its own form: a QS. or VS. prefix, or an empty value for none. The
        // plain password appears nowhere in the file.
        assertTrue(t.getProperty("qs.password").startsWith("QS.") && t.getProperty("vs.password").startsWith("VS."));
        assertEquals("", t.getProperty("none.password"));
        assertFalse(new String(Files.readAllBytes(new File(TestDirectory.settings, "connections.txt").toPath())).contains(PWD));
        // Each kept password must load back as PWD and also bind. The browser is disconnected
        // first, so isConnected reflects this template's own connection.
        for (String name : new String[]{"qs", "vs"})
        {
            browser.disconnect();
            JXWConWin win = load(name);
            assertEquals(PWD, password(win));
            win.doOK();
            assertTrue(browser.getSearchBroker().isConnected());
        }
        assertEquals("", password(load("none")));

        // A one-element array lets the lambda hand the loaded window back out.
        JXWConWin[] win = new JXWConWin[1];
        lock();
        // With the key locked, loading vs prompts for it. The wrong key brings a second dialog,
        // whose message is element 1, and the password field stays empty.
        assertEquals("Wrong Password Vault key.",
                answering(() -> win[0] = load("vs"), new String[]{"OK", "bad-key"}, new String[]{"OK"}).get(1));
        assertEquals("", password(win[0]));
        // Loading again prompts afresh, and the right key decodes the password.
        answering(() -> win[0] = load("vs"), new String[]{"OK", "vault-key"});
        assertEquals(PWD, password(win[0]));
    }

    @Test(timeout = 60000)
    public void e_unregisterClearsTheLicenceAndTheSavedPasswords() throws Exception
    {
        JXWMainMenu menu = (JXWMainMenu) browser.getJMenuBar();
        JXConfig.setProperty("licencedUser", "Some User");
        JXConfig.setProperty("licenceKey", "not-a-key");
        browser.licenced = true; // right behind the check, as a registered start leaves it
        save("quick", w -> w.savePassword);
        // Clicking the register item while licenced unregisters. Yes confirms, and OK dismisses
        // the notice that follows.
        answering(() -> SwingUtilities.invokeLater(menu.register::doClick), new String[]{"Yes"}, new String[]{"OK"});
        // Unregistering empties the licence properties rather than removing them, empties
        // quick-saved passwords and drops the vault key.
        assertEquals("", JXConfig.getProperty("licencedUser"));
        assertEquals("", JXConfig.getProperty("licenceKey"));
        assertEquals("", templates().getProperty("quick.password"));
        assertNull(JXWVault.getKey());
    }

    /** Runs the action, answering its dialogs in turn ({button, typed values...}); gives back their messages. */
    static List<String> answering(Runnable action, String[]... answers) throws Exception
    {
        // The futures are chained, so each dialog is only looked for after the one before it was
        // answered. Each future adds its message to the one shared list.
        CompletableFuture<List<String>> all = CompletableFuture.completedFuture(new ArrayList<>());
        for (String[] a : answers)
            all = all.thenCompose(l -> TestDirectory.answer(a[0], Arrays.copyOfRange(a, 1, a.length)).thenApply(m -> {
                l.add(m);
                // The pause gives the pressed button time to close its dialog, so the next search
                // does not find the same dialog still showing.
                try { Thread.sleep(500); } catch (InterruptedException e) { }
                return l;
            }));
        // The first waiter is already polling when the action starts. The 60-second limit bounds
        // the whole chain, and a timeout throws.
        action.run();
        return all.get(60, TimeUnit.SECONDS);
    }

    /** Workbench > Manage Password Vault with these keys; gives back the message shown after. */
    static String manage(String... keys) throws Exception
    {
        // The button comes first and the typed keys follow, in answer's order; for example,
        // manage("a", "a") gives {"OK", "a", "a"}.
        String[] ok = new String[keys.length + 1];
        ok[0] = "OK";
        System.arraycopy(keys, 0, ok, 1, keys.length);
        // Message 0 comes from the manager dialog itself; message 1, from the dialog shown after
        // it, is returned.
        return answering(() -> JXWVault.showVaultManager(browser), ok, new String[]{"OK"}).get(1);
    }

    /** The vault key lives only in memory: forget it, as a restart would. */
    static void lock() throws Exception
    {
        // The private static field is cleared by reflection.
        Field key = JXWVault.class.getDeclaredField("key");
        key.setAccessible(true);
        key.set(null, null);
    }

    /** File > Connect as JXWMainMenu.connect makes it. */
    static JXWConWin conWin()
    {
        // Builds the dialog directly with the menu's options each time, unlike menuConWin, which
        // goes through the menu's kept instance.
        return new JXWConWin(browser, browser.getDisplayLabel(), JXConfig.getProperty("option.ssl.clientcerts"),
                JXConfig.getProperty("option.ssl.cacerts"), JXConfig.getProperty("option.ldap.referral"),
                JXConfig.getProperty("option.ldap.searchAliasBehaviour"));
    }

    /** File > Connect as the licenced menu opens it: its one JXWConWin, kept between opens. */
    static JXWConWin menuConWin(JXWMainMenu menu) throws Exception
    {
        // connect is queued on the event thread, leaving this thread free to poll for a showing
        // JXWConWin up to 200 times, 100 ms apart.
        SwingUtilities.invokeLater(menu::connect);
        for (int i = 0; i < 200; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof JXWConWin && w.isShowing()) return (JXWConWin) w;
        throw new AssertionError("no connection dialog");
    }

    static void close(JXWConWin win) throws Exception
    {
        // invokeAndWait makes sure the dialog is closed before the caller's next step.
        SwingUtilities.invokeAndWait(win::doCancel);
    }

    static void save(String name, Function<JXWConWin, JRadioButton> choice)
    {
        JXWConWin win = conWin();
        // Field names and values alternate and are matched by component name. The port is the
        // in-memory server's, so the template points at this directory.
        String[] values = {"host", "127.0.0.1", "port", "" + TestDirectory.server.getListenPort(),
                "baseDN", "o=example", "userDN", ALICE, "password", PWD};
        for (int i = 0; i < values.length; i += 2) ((JTextField) find(win, values[i])).setText(values[i + 1]);
        // The chosen radio button decides how save stores the password.
        choice.apply(win).setSelected(true);
        JXWSaveLoadTemplate templater = (JXWSaveLoadTemplate) find(win, null);
        templater.setCurrentTemplateName(name);
        templater.save();
        win.dispose();
    }

    static JXWConWin load(String name)
    {
        JXWConWin win = conWin();
        win.loadTemplate(name);
        return win;
    }

    static String password(JXWConWin win)
    {
        // The password read from the dialog is turned into a String for comparing with PWD.
        return new String(win.getConnectionData(null).pwd);
    }

    /** The component of that name, or (name null) the template panel. */
    static Component find(Component c, String name)
    {
        // A null name matches the template panel by type; otherwise the component's name must
        // match. The search is depth-first and returns the first match.
        if (name == null ? c instanceof JXWSaveLoadTemplate : name.equals(c.getName())) return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component found = find(child, name);
                if (found != null) return found;
            }
        return null;
    }

    static Properties templates() throws Exception
    {
        Properties p = new Properties();
        // connections.txt is read as a Properties file, so each template's fields appear as keys
        // such as vault.password.
        try (FileReader in = new FileReader(new File(TestDirectory.settings, "connections.txt"))) { p.load(in); }
        return p;
    }
}
