package com.dorverix.jxworkbench;

import com.ca.directory.jxplorer.JXConfig;
import com.ca.directory.jxplorer.JXplorerBrowser;

import java.util.logging.Logger;

/**
 * A jxworkbench wrapper around standard JXplorer.
 */
public class JXWBrowser extends JXplorerBrowser
{
    // by default, we assume everyone is unlicenced... (no initialiser: it would run after
    // super() and undo the check that setupMenu makes while the superclass builds the window)
    public boolean licenced;


    private static Logger log = Logger.getLogger(JXWBrowser.class.getName());

    /**
     * Creates the browser and checks whether the workbench is licenced.
     */
    public JXWBrowser()
    {
        super();
    }

    /**
     * return true if the user has a valid license for Workbench
     */
    public boolean isLicenced() {
        return licenced;
    }

    /**
     * This method checks that the user is licenced to use the Workbench software.
     *
     * @return true if configuration data seems to show that the user is properly licenced - otherwise false.
     */
    private boolean checkLicence()
    {
        String user = JXConfig.getProperty("licencedUser");
        String licence = JXConfig.getProperty("licenceKey");

        // if no user or licence key is configured, the workbench runs unlicenced.
        if ((user == null) || (licence == null) || (licence.length() < 1))
        {
            log.fine("JXW not licenced; skipping");
            return false;
        }

        // Reached only with a non-null user and a licence key of at least one character; an empty
        // user string is still passed to the check.
        boolean licenceOK = JXWUtil.checkLicence(user,licence);

        if (licenceOK) {
            log.info("Running JXW licenced to: " + user);
        }
        else {
            log.severe("bad licence key for user: " + user);
        }

        return licenceOK;
    }

    /**
     * This method sets up the menu, unless the 'gui.menu' property has been set to something
     * other than 'true'.
     */
    protected void setupMenu()
    {
        // the superclass constructor calls this, so the licence is checked here, before the menu is built
        licenced = checkLicence();
        // A missing property counts as "true"; any other value, including "TRUE", leaves mainMenu
        // untouched.
        if (JXConfig.getProperty("gui.menu", "true").equals("true")) mainMenu = new JXWMainMenu(this);
    }

}
