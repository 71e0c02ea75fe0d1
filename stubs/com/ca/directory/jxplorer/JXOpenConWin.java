// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer;

import com.ca.commons.cbutil.CBDialog;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBPanel;
import com.ca.commons.cbutil.CBSaveLoadTemplate;
import com.ca.commons.cbutil.CBUtility;
import com.ca.commons.jndi.ConnectionData;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class JXOpenConWin extends CBDialog
{
    protected JXplorerBrowser browser;
    protected CBSaveLoadTemplate myTemplater;
    protected CBPanel securityPanel;
    protected JTextField hostField, portField, baseDNField, userDNField;
    protected JPasswordField passwordField;
    protected JLabel statusDisplay;
    protected String clientcerts, cacerts, referral, aliasType;

    public JXOpenConWin(JXplorerBrowser jx, JLabel statusDisplay,
                        String clientcerts, String cacerts, String referral, String aliasType)
    {
        super(jx, CBIntText.get("Open LDAP Connection"), null);
        browser = jx;
        reinit(clientcerts, cacerts, referral, aliasType);
        initGUI(JXplorer.APPLICATION_NAME, statusDisplay);
    }

    protected void initGUI(String applicationName, JLabel statusDisplay)
    {
        this.statusDisplay = statusDisplay;
        CBPanel display = getDisplayPanel();
        display.makeWide();

        myTemplater = getNewCBSaveLoadTemplate(applicationName, "connections.txt");
        display.addWide(myTemplater, 2);
        display.newLine();

        hostField = addField(display, "host", CBIntText.get("Host:"), new JTextField("localhost", 30));
        portField = addField(display, "port", CBIntText.get("Port:"), new JTextField("389", 30));
        baseDNField = addField(display, "baseDN", CBIntText.get("Base DN:"), new JTextField(30));
        userDNField = addField(display, "userDN", CBIntText.get("User DN:"), new JTextField(30));
        passwordField = addField(display, "password", CBIntText.get("Password:"), new JPasswordField(30));

        securityPanel = new CBPanel();
        securityPanel.setBorder(BorderFactory.createTitledBorder(CBIntText.get("Security")));
        addExtraComponent();
        display.addWide(securityPanel, 2);
        display.newLine();

        loadPasswordHandling();
    }

    private <T extends JTextField> T addField(CBPanel display, String name, String label, T field)
    {
        field.setName(name);
        display.add(new JLabel(label));
        display.addln(field);
        return field;
    }

    protected void addExtraComponent() { }

    protected void loadPasswordHandling() { }

    protected void savePasswordHandling() { }

    protected CBSaveLoadTemplate getNewCBSaveLoadTemplate(String applicationName, String fileName)
    {
        return new CBSaveLoadTemplate(applicationName, fileName);
    }

    public void reinit(String clientcerts, String cacerts, String referral, String aliasType)
    {
        this.clientcerts = clientcerts;
        this.cacerts = cacerts;
        this.referral = referral;
        this.aliasType = aliasType;
    }

    public void resetTitleAndPassword()
    {
        setTitle(CBIntText.get("Open LDAP Connection"));
        passwordField.setText("");
    }

    public ConnectionData getConnectionData(char[] pwd)
    {
        ConnectionData cd = new ConnectionData();
        cd.host = hostField.getText().trim();
        cd.port = Integer.parseInt(portField.getText().trim());
        cd.baseDN = baseDNField.getText().trim();
        cd.userDN = userDNField.getText().trim();
        cd.pwd = pwd != null ? pwd : passwordField.getPassword();
        return cd;
    }

    public void doOK()
    {
        savePasswordHandling();
        try
        {
            ConnectionData cd = getConnectionData(null);
            browser.connect(cd);
            if (statusDisplay != null)
                statusDisplay.setText(CBIntText.get("Connected to {0}", new Object[]{cd.host + ":" + cd.port}));
            quit();
        }
        catch (Exception e)  // NamingException, or a port that is not a number
        {
            CBUtility.error(CBIntText.get("Unable to connect"), e);
        }
    }
}
