/*
 * Shows the registration dialog: a banner, a short summary, a clickable site link and fields for
 * the licensed email and key. Clicking the banner or the link opens the product website in the
 * system browser. On OK, doOK checks the pair with JXWUtil.checkLicence. A valid pair is stored in
 * the configuration and written to disk, then the browser and the menu that opened the dialog are
 * switched to the licenced state before the dialog closes. An invalid pair leaves the dialog open
 * with an error.
 */
package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBDialog;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBPanel;
import com.ca.commons.cbutil.CBUtility;
import com.ca.commons.cbutil.Theme;
import com.ca.directory.jxplorer.JXConfig;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class JXWRegister extends CBDialog {

    public JTextField email;
    public JTextField key;

    /**
     * The menu that opened this dialog, called back after a successful registration.
     */
    private JXWMainMenu jxwMainMenu;
    private JXWBrowser parentBrowser;

    private static Logger log = Logger.getLogger(JXWRegister.class.getName());


    public JXWRegister(JXWMainMenu jxwMainMenu, JXWBrowser owner)
    {
        super(owner, CBIntText.get("Register JXWorkbench"), null);
        parentBrowser = owner;
        this.jxwMainMenu = jxwMainMenu;

        this.setBackground(Color.white);
        this.setSize(500,380);
        this.setResizable(false);

        String bannerPath = Theme.getInstance().getDirTemplates() + "jxworkbench.png";
        ImageIcon banner = new ImageIcon(bannerPath);
        final JLabel productLogoLabel = new JLabel(banner);
        productLogoLabel.setBackground(Color.white);

        JTextPane advert = new JTextPane();
        advert.setSize(380,140);
        advert.setBackground(Color.white);
        advert.setBorder(new EmptyBorder(new Insets(5,10,0,10)));
        appendToPane(advert,
          "JXWorkbench is the commercial JXplorer bundle which includes:\n" +
          "* enterprise grade directory reporting\n" +
          "* csv import and export in a variety of formats\n" +
          "* a secure password vault for storing directory credentials\n" +
          "* powerful search & replace tools with regexp and attribute copying\n",
          Color.black);


        // Two appendToPane calls build one line, the prompt in black and the site name in blue,
        // because each call styles only the text it inserts.
        final JTextPane link = new JTextPane();
        link.setBackground(Color.white);
        appendToPane(link, "                 find out more at ", Color.black);
        appendToPane(link, "http://product-site.example", Color.blue);
        advert.setEditable(false);
        link.setEditable(false);


        CBPanel separatorsInset = new CBPanel();
        separatorsInset.setBackground(Color.white);
        separatorsInset.setSize(300,100);
        separatorsInset.setBorder(new TitledBorder(CBIntText.get("Register Licence Key:")));
        separatorsInset.addln(new JLabel(CBIntText.get("Licensed email") + ":"));
        // pre-fill with old email if saved...
        separatorsInset.addWide(email = new JTextField(JXConfig.getProperty("licencedUser", ""), 30),2);
        separatorsInset.newLine();
        separatorsInset.addln(new JLabel(CBIntText.get("License key") + ":"));
        // The key field is eight columns wide, which sets only its display width, not a length
        // limit.
        separatorsInset.addWide(key = new JTextField(8),1);
        separatorsInset.add(new JLabel(""));
        separatorsInset.newLine();

        addln(productLogoLabel);
        makeHeavy();
        addln(advert);
        addln(link);
        addln(separatorsInset);

        pack();

        CBUtility.center(this, owner);

        // Banner and link behave alike: a hand cursor while hovered, and the website opens on a
        // click.
        productLogoLabel.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                CBUtility.setHandCursor(productLogoLabel);
            }

            public void mouseExited(MouseEvent e) {
                CBUtility.setNormalCursor(productLogoLabel);
            }

            public void mouseClicked(MouseEvent mouseEvent) {
                showWebsite();
            }
        });

        link.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                CBUtility.setHandCursor(link);
            }

            public void mouseExited(MouseEvent e) {
                CBUtility.setNormalCursor(link);
            }

            public void mouseClicked(MouseEvent mouseEvent) {
                showWebsite();
            }
        });       
    }

    /**
     * An IOException from the browser launch is only logged, and the dialog stays open.
     */
    public void showWebsite() {
        try {
            Desktop.getDesktop().browse(URI.create("http://www.product-site.example"));
        }
        catch (IOException e) {
            log.severe("unable to open browser for jxworkbench website: " + e.getMessage());
        }
    }



    /**
     * Appends by moving the caret to the document end, setting the input attributes and inserting
     * with replaceSelection. With replace set to false the attributes merge into the existing
     * ones, so the new text gets the given colour, the Lucida Console family and justified
     * alignment without restyling earlier text.
     */
    private void appendToPane(JTextPane textPane, String msg, Color color) {
        StyleContext styleContext = StyleContext.getDefaultStyleContext();
        AttributeSet aset = styleContext.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);

        aset = styleContext.addAttribute(aset, StyleConstants.FontFamily, "Lucida Console");
        aset = styleContext.addAttribute(aset, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);

        int len = textPane.getDocument().getLength();
        textPane.setCaretPosition(len);
        textPane.setCharacterAttributes(aset, false);
        textPane.replaceSelection(msg);
    }

    public void doOK() {
        String user = email.getText();
        // Only the key is trimmed, so ' ABC-123 ' becomes 'ABC-123', while leading or trailing
        // spaces in the email are checked and stored as typed.
        String licenceKey = key.getText().trim();

        if (JXWUtil.checkLicence(user, licenceKey))   {
            // The properties are written to file first. Then the browser's licenced flag is set
            // and the opening menu is relabelled and extended, so the Workbench commands appear in
            // this session.
            JXConfig.setProperty("licencedUser", user, CBIntText.get("this copy of JXW is licenced to this user or company"));
            JXConfig.setProperty("licenceKey", licenceKey, CBIntText.get("the JXW licence key"));

            JXConfig.writePropertyFile();
            JOptionPane.showMessageDialog(this, CBIntText.get("You have registered JXWorkBench.\nPlease restart JXplorer."), CBIntText.get("Success!"), JOptionPane.INFORMATION_MESSAGE);
            parentBrowser.licenced = true;
            jxwMainMenu.setMenuStateToRegistered();
            jxwMainMenu.addWorkBenchMenu();
            quit();
        }
        else {
            // A failed check keeps the dialog open with the typed values for another attempt.
            JOptionPane.showMessageDialog(this, CBIntText.get("Licence key invalid"), CBIntText.get("Registration Failed"), JOptionPane.ERROR_MESSAGE);
        }

    }

}
