/*
 * Adds a three-way choice of how a connection's saved password is handled to the connection
 * dialog. Its template store is a JXWSaveLoadTemplate. Once initGUI registers this window with it,
 * the store calls getPasswordHandling when saving, to pick vault encryption, quick-save scrambling
 * or no saving. The radio buttons that method reads exist only after addExtraComponent has run.
 */
package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBSaveLoadTemplate;
import com.ca.directory.jxplorer.JXOpenConWin;
import com.ca.directory.jxplorer.JXplorerBrowser;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class JXWConWin extends JXOpenConWin implements JXWSaveLoadTemplate.PasswordStateReporter {

    JRadioButton forgetPassword;
    JRadioButton savePassword;
    JRadioButton useVault;

    public JXWConWin(JXplorerBrowser jx, JLabel statusDisplay,
                     String clientcerts, String cacerts, String referral, String aliasType) {
        super(jx, statusDisplay, clientcerts, cacerts, referral, aliasType);
    }

    protected void initGUI(String applicationName, JLabel statusDisplay) {
        super.initGUI(applicationName, statusDisplay);
        ((JXWSaveLoadTemplate)myTemplater).registerPasswordStateReporter(this);
    }

    /**
     * Vault is checked before quick save. Because the buttons are grouped, only one can be
     * selected, and forgetPassword or no selection at all falls through to IGNORE.
     */
    public JXWSaveLoadTemplate.PwdHandling getPasswordHandling() {
        if (useVault.isSelected())              return JXWSaveLoadTemplate.PwdHandling.VAULTSAVE;
        else if (savePassword.isSelected())     return JXWSaveLoadTemplate.PwdHandling.QUICKSAVE;
        else return JXWSaveLoadTemplate.PwdHandling.IGNORE;
    }

    public void addExtraComponent() {
        securityPanel.newLine();

        savePassword = new JRadioButton("Save Password", true );
        savePassword.setToolTipText(CBIntText.get("saves the password using light security"));
        securityPanel.add(savePassword);

        useVault = new JRadioButton("Lock with Password Vault");
        useVault.setToolTipText(CBIntText.get("saves encrypted password in vault"));
        securityPanel.add(useVault);

        forgetPassword = new JRadioButton("Don't Save Password");
        forgetPassword.setToolTipText(CBIntText.get("Password is erased after current JX session"));
        securityPanel.add(forgetPassword);

        // Grouping makes the three choices exclusive, and since savePassword is created selected,
        // a new window defaults to QUICKSAVE.
        ButtonGroup group = new ButtonGroup();
        group.add(forgetPassword);
        group.add(savePassword);
        group.add(useVault);

        super.addExtraComponent();
    }

    protected void loadPasswordHandling() {
        super.loadPasswordHandling();
    }
    protected void savePasswordHandling() {
        super.savePasswordHandling();
    }

    /**
     * applicationName is not used. The template gets a fixed application name, and the browser is
     * passed as the frame for its vault key dialog.
     */
    public CBSaveLoadTemplate getNewCBSaveLoadTemplate(String applicationName, String templateName) {
        return new JXWSaveLoadTemplate(templateName, browser);
    }

    public void loadTemplate(String templateName) {
        myTemplater.loadTemplateName(templateName);
    }
}
