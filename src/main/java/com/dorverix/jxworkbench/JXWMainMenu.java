/*
 * Extends the main menu with licence registration and, for a licenced copy, a Workbench menu of
 * find/replace, CSV import/export, password vault and report commands. setupFileMenu puts a
 * register item at the top of the File menu, and the constructor relabels it to 'Unregister' and
 * inserts the Workbench menu when the browser is licenced. A successful registration through
 * JXWRegister calls the same two methods, and unregistering blanks the stored licence and clears
 * the vault's passwords. connect opens the workbench connection window for licenced copies and the
 * inherited one otherwise.
 */
package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBCache;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBUtility;
import com.ca.commons.cbutil.Theme;
import com.ca.directory.jxplorer.ButtonRegister;
import com.ca.directory.jxplorer.JXConfig;
import com.ca.directory.jxplorer.MainMenu;
import com.dorverix.jxworkbench.reports.JXWReport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class JXWMainMenu extends MainMenu {

    protected JMenuItem register;

    protected JMenuItem vaultKey;
    protected JMenuItem vaultMgr;
    protected JMenuItem vaultClear;

    protected JMenuItem find;
    protected JMenuItem replace;
    protected JMenuItem saveCSV;
    protected JMenuItem loadCSV;
    protected JMenuItem reports;

    protected JMenu workbenchMenu;
    protected JXWBrowser parentBrowser;

    public JXWMainMenu(JXWBrowser browser) {
        super(browser);

        // run super's constructor first, then add the workbench menu...

        parentBrowser = browser;

        // register must already have been set by setupFileMenu, since setMenuStateToRegistered
        // relabels it. An unlicenced copy keeps the upgrade label and gets no Workbench menu here.
        if (parentBrowser.isLicenced()) {
            setMenuStateToRegistered();
            addWorkBenchMenu();
        }
    }

    /**
     * Called from the constructor and, after a valid key is entered, from JXWRegister.doOK.
     */
    public void addWorkBenchMenu() {
        // remove help menu, so it can be re-added after the workbench menu
        remove(helpMenu);

        workbenchMenu = new JMenu(CBIntText.get("Workbench"));
        workbenchMenu.setMnemonic('W');
        setupWorkbenchMenu();
        this.add(workbenchMenu);
        this.add(helpMenu);
    }

    /**
     * The stored licencedUser fills the {0} placeholder, so a stored value of team-a gives the
     * tooltip 'licenced to user: team-a'.
     */
    void setMenuStateToRegistered() {
        register.setText(CBIntText.get("Unregister"));
        register.setToolTipText(CBIntText.get( "licenced to user: {0}",
                new String[] {JXConfig.getProperty("licencedUser")}));
    }

    /**
     * The register item and a separator are added ahead of the items that super.setupFileMenu
     * adds. The listener reacts only to the register item.
     */
    protected void setupFileMenu(JMenu fileMenu) {
        ActionListener workBenchFileListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JMenuItem src = (JMenuItem) e.getSource();

                if (src == register) {
                    register();
                }
            }
        };

        // Each descriptor array gives text, mnemonic, tooltip, an 'E' or 'D' state flag and an
        // icon path. The item is kept in a field so the listener and setMenuStateToRegistered can
        // reach it.
        register = setMenuItem(fileMenu, workBenchFileListener,
                new String[]{
                        CBIntText.get("Upgrade to JXWorkBench"),
                        "1",
                        CBIntText.get("Get the JXWorkBench Enterprise Bundle"),
                        "E",
                        Theme.getInstance().getDirImages() + "blank.gif"});

        setMenuItem(fileMenu, workBenchFileListener,
                new String[]{"-", "", "", ""});

        super.setupFileMenu(fileMenu);
    }

    protected void setupSSLMenu(JMenu sslMenu) {
        super.setupSSLMenu(sslMenu);
    }

    /**
     * register (or deregister) the licence
     */
    private void register() {

        // Works as a toggle: a licenced copy is offered deregistration behind a yes/no
        // confirmation, and an unlicenced one gets the registration dialog.
        if (parentBrowser.isLicenced()) {
            // check that this is actually what the user wanted to do
            int response = JOptionPane.showConfirmDialog(
                    this,
                    CBIntText.get("Remove JXWorkBench Licence and clear passwords?"),
                    CBIntText.get("Deregister JXWorkBench"),
                    JOptionPane.YES_NO_OPTION);

            if (response == JOptionPane.YES_OPTION) {
                // Blanks both licence properties and writes the property file. This branch changes
                // no menu item and does not touch the browser's licenced flag.
                JXConfig.setProperty("licencedUser", "", CBIntText.get("this copy of JXW is licenced to this user or company"));
                JXConfig.setProperty("licenceKey", "", CBIntText.get("the JXW licence key"));
                JXConfig.writePropertyFile();
                JXWVault.clearPasswords();  // done after removing the licence

                JOptionPane.showMessageDialog(this, CBIntText.get("JXWorkBench Licence removed.  Please restart JXplorer."), CBIntText.get("Registration Removed"), JOptionPane.INFORMATION_MESSAGE);

            }
        }
        else {
            // The dialog is given this menu so that a valid key can relabel the register item and
            // add the Workbench menu during the current session.
            JXWRegister registerDialog = new JXWRegister(this, parentBrowser);
            registerDialog.setVisible(true);

        }
    }

    protected void setupWorkbenchMenu() {
        // The CSV dialog and report object are built once per menu setup and reused on every
        // click, whereas find and replace open a fresh dialog each time.
        final JXWCSV csvDialog = new JXWCSV(parentBrowser);
        final JXWReport report = new JXWReport(parentBrowser);

        ActionListener workbenchListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JMenuItem src = (JMenuItem) e.getSource();

                // The boolean selects the mode of the same dialog class: true for find, false for
                // replace.
                if (src == find) {
                    JXWReplaceGUI replaceDialog = new JXWReplaceGUI(browser, true);
                    replaceDialog.setVisible(true);
                }
                else if (src == replace) {
                    JXWReplaceGUI replaceDialog = new JXWReplaceGUI(browser, false);
                    replaceDialog.setVisible(true);
                }
                else if (src == saveCSV) {
                    csvDialog.showSaveUI();
                }
                else if (src == loadCSV) {
                    csvDialog.showLoadUI();
                }
                else if (src == vaultMgr) {
                    JXWVault.showVaultManager(parentBrowser);
                }
                else if (src == vaultKey) {
                    JXWVault.resetUserRefusedKeyEntry(); // asked for: a refusal only quiets the automatic prompts
                    JXWVault.enterVaultKey(parentBrowser);
                }
                else if (src == vaultClear) {
                    JXWVault.clearVault(parentBrowser);
                }
                else if (src == reports) {
                    report.showUI();
                }
            }
        };

        find = setMenuItem(workbenchMenu, workbenchListener,
                new String[]{
                        CBIntText.get("Find..."),
                        "f",
                        CBIntText.get("Find text across multiple entries."),
                        "E",
                        Theme.getInstance().getDirImages() + "blank.gif"});

        replace = setMenuItem(workbenchMenu, workbenchListener,
                new String[]{
                        CBIntText.get("Replace..."),
                        "r",
                        CBIntText.get("Do a string replace across multiple entries."),
                        "E",
                        Theme.getInstance().getDirImages() + "blank.gif"});

        setMenuItem(workbenchMenu, workbenchListener,
                new String[]{"-", "", "", ""});

        saveCSV = setMenuItem(workbenchMenu, workbenchListener,
                new String[]{
                        CBIntText.get("Export CSV"), 
                        "",
                        CBIntText.get("Save data as a csv file."),
                        "E",
                        Theme.getInstance().getDirImages() + "blank.gif"});

        loadCSV = setMenuItem(workbenchMenu, workbenchListener,
                new String[]{
                        CBIntText.get("Import CSV"),
                        "",
                        CBIntText.get("Load data from csv file"),
                        "E",
                        Theme.getInstance().getDirImages() + "blank.gif"});

        // Enter Vault Key and Clear Password Vault get 'D' when the vault is not enabled. Manage
        // Password Vault is always given 'E'.
        String vaultState = "E";
        if (!JXWVault.isEnabled()) vaultState = "D";

        setMenuItem(workbenchMenu, workbenchListener,
                new String[]{"-", "", "", ""});

        vaultKey = setMenuItem(workbenchMenu, workbenchListener,
                new String[]{
                        CBIntText.get("Enter Vault Key"),
                        "k",
                        CBIntText.get("Enter the key to unlock the PasssWord Vault."),
                        vaultState,
                        Theme.getInstance().getDirImages() + "blank.gif"});

        vaultMgr = setMenuItem(workbenchMenu, workbenchListener,
                new String[]{
                        CBIntText.get("Manage Password Vault"),
                        "v",
                        CBIntText.get("Setup or modify the Password Vault."),
                        "E",
                        Theme.getInstance().getDirImages() + "blank.gif"});

        vaultClear = setMenuItem(workbenchMenu, workbenchListener,
                new String[]{
                        CBIntText.get("Clear Password Vault"),
                        "",
                        CBIntText.get("Delete Password Vault and erase stored passwords."),
                        vaultState,
                        Theme.getInstance().getDirImages() + "blank.gif"});

        JXWVault.registerMenuComponents(vaultKey, vaultMgr, vaultClear);

        setMenuItem(workbenchMenu, workbenchListener,
                new String[]{"-", "", "", ""});

        reports = setMenuItem(workbenchMenu, workbenchListener,
                new String[]{
                        CBIntText.get("Run Reports"),
                        "",
                        CBIntText.get("Produce Reports on Directory Data"),
                        "E",
                        Theme.getInstance().getDirImages() + "blank.gif"});

        // Find and replace are also entered in the browser's button register, under ADVANCED_FIND
        // and ADVANCED_REPLACE.
        ButtonRegister buttonRegister = browser.getButtonRegister();

        buttonRegister.registerItem("ADVANCED_FIND", find);
        buttonRegister.registerItem("ADVANCED_REPLACE", replace);

    }

    /**
     * Connect to LDAP Dialog...
     */
    public void connect() {
        // Licenced copies reuse one JXWConWin held in getConnection. The first call builds it from
        // the SSL and LDAP options, sizes it 600 by 400 and centres it on the browser. Later calls
        // reinit it with the current option values, so changes made since are picked up.
        if (parentBrowser.isLicenced()) {
            CBCache.cleanCache();
            if (getConnection == null) {
                getConnection = new JXWConWin(browser, 
                    browser.getDisplayLabel(), 
                    JXConfig.getProperty("option.ssl.clientcerts"),
                    JXConfig.getProperty("option.ssl.cacerts"),
                    JXConfig.getProperty("option.ldap.referral"),
                    JXConfig.getProperty("option.ldap.searchAliasBehaviour") );
                getConnection.setSize(600, 400);
                CBUtility.center(getConnection, browser);
            } else {
                getConnection.reinit(
                    JXConfig.getProperty( "option.ssl.clientcerts" ),
                    JXConfig.getProperty( "option.ssl.cacerts" ),
                    JXConfig.getProperty( "option.ldap.referral" ),
                    JXConfig.getProperty( "option.ldap.searchAliasBehaviour" ) );
            }
            // Title and password are reset on every opening, whether the window is new or reused.
            getConnection.resetTitleAndPassword();
            getConnection.setVisible(true);
        }
        else {
            // Unlicenced copies get the inherited connection dialog.
            super.connect();
        }
    }


}
