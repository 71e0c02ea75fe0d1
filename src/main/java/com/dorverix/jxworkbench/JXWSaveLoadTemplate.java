package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBBase64;
import com.ca.commons.cbutil.CBSaveLoadTemplate;
import com.ca.commons.cbutil.CBUtility;
import com.ca.directory.jxplorer.JXplorer;

import java.awt.Frame;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Saves Templates, optionally storing connection passwords either with a
 * simple 'quick save' scrambling, or encrypted with the password vault key.
 */
public class JXWSaveLoadTemplate extends CBSaveLoadTemplate {

    /**
     * Chosen by the connection dialog. It decides which prefix, if any, a saved password gets.
     */
    public enum PwdHandling {
        IGNORE,  // don't handle passwords
        QUICKSAVE, // use the simple scrambling
        VAULTSAVE; // use the full password vault
    }

    interface PasswordStateReporter {
        public PwdHandling getPasswordHandling();
    }

    private PasswordStateReporter passwordStateReporter;
    /**
     * These prefixes mark each stored password's kind. Loading, recoding and clearing all depend
     * on these exact strings.
     */
    private String quickSavePrefix = "QS.";
    private String vaultPrefix = "VS.";

    /**
     * Null when built with the single-argument constructor.
     */
    private Frame displayFrame; // needed for vault login dialog.

    private static Logger log = Logger.getLogger(JXWSaveLoadTemplate.class.getName());

    /**
     * create a new template to load/save a given file.
     *
     * @param fileName where to save connections.
     */
    JXWSaveLoadTemplate(String fileName) {
        super(JXplorer.APPLICATION_NAME, fileName);
    }

    public void registerPasswordStateReporter(PasswordStateReporter reporter) {
        passwordStateReporter = reporter;
    }

    /**
     * create a new template to load/save a given file.
     *
     * @param fileName where to save connections.
     */
    public JXWSaveLoadTemplate(String fileName, Frame frame) {
        super(JXplorer.APPLICATION_NAME, fileName);
        displayFrame = frame;
    }

    /**
     * Produces an 8 byte Blowfish key from the given string.
     *
     * @param data the key text
     * @return the key bytes
     */
    private byte[] getKeyBytes(String data) throws Exception {
        // Null or empty keys are rejected here. Both callers catch this exception and return null.
        if (data == null || data.length() == 0) throw new InvalidKeyException("zero length password found");

        // pad short data so that the getBytes() always returns 8 or
        // more bytes.
        if (data.length() < 14) data = "      " + data + "xxxxxxxx";

        data = data.substring(6);
        // drop the first six chars

        byte[] rawData = data.getBytes("utf-8");
        // Multi-byte UTF-8 characters can make rawData longer than 8, so it is truncated.
        return Arrays.copyOf(rawData, 8);
    }

    protected String encodePassword(String pwdData, String key) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            SecretKeySpec keySpec = new SecretKeySpec(getKeyBytes(key), "Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encryptedPassword = cipher.doFinal(pwdData.getBytes());
            return CBBase64.binaryToString(encryptedPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the caller still adds its prefix, giving "QS.null" or "VS.null".
        // decodePassword treats "null" as no password.
        return null;
    }

    /**
     * decode a password.
     *
     * @param encodedData
     * @param key
     * @return
     */
    protected String decodePassword(String encodedData, String key) {

        // Matches the "null" text stored when encoding failed.
        if (encodedData.equals("null")) return null;

        try {
            if (key == null || key.length() == 0) throw new InvalidKeyException("zero length key passed to decodePassword().");

            SecretKeySpec keySpec = new SecretKeySpec(getKeyBytes(key), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");

            byte[] encryptedPassword = CBBase64.stringToBinary(encodedData);

            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            byte[] decryptedPwd = cipher.doFinal(encryptedPassword);
            return new String(decryptedPwd);
        }
        catch (Exception e) {
            // Any decode failure, including a wrong key, returns null rather than throwing.
            log.severe("CRYPTO EXCEPTION: Unable to decode saved password. (Has the licenced user changed?) " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recode the vault passwords from an old vault key to a new one.
     *
     * @param oldPwd
     * @param newPwd
     */
    protected void recodePasswords(char oldPwd[], char newPwd[]) {
        // recode passwords during vault password changes
        // do not touch quick save passwords.
        Enumeration keys = templates.keys();
        // Only vault entries with data after the prefix are re-encrypted. Quick-save entries keep
        // the quick-save key.
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String property = templates.getProperty(key);
            // reset passwords to new value....
            if (property.startsWith(vaultPrefix) && property.length() > vaultPrefix.length()) {
                String pwd = decodePassword(property.substring(vaultPrefix.length()), new String(oldPwd));
                if (pwd == null) continue; // can't be decoded: kept as it is rather than lost
                property = vaultPrefix + encodePassword(pwd, new String(newPwd));

                templates.setProperty(key, property);
            }
        }
        // The file is written once, after all entries are recoded.
        CBUtility.writePropertyFile(configFile, templates, "");
    }

    protected void clearAllVaultPasswords() {
        // reset all vault and quick save passwords
        Enumeration keys = templates.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            String property = templates.getProperty(key);

            // Both vault and quick-save passwords are blanked. The template keys themselves are
            // kept.
            if (property.startsWith(vaultPrefix) && property.length() > vaultPrefix.length()) {
                templates.setProperty(key, "");
            } else if (property.startsWith(quickSavePrefix) && property.length() > quickSavePrefix.length()) {
                templates.setProperty(key, "");
            }
        }
        CBUtility.writePropertyFile(configFile, templates, "");
    }

    /**
     * returns the upstream password handling state.
     *
     * @return an enum representing password handling:
     *         'ignore', 'quick save', or 'vault save'.
     */
    public PwdHandling getState() {
        // A reporter must be registered before saving, or this call fails.
        return passwordStateReporter.getPasswordHandling();
    }

    /**
     * depending on the password handling state, save the password to a vault,
     * save it using the quick save scrambling, or don't save it at all.
     * <p/>
     * This may trigger dialogs if a vault is to be filled.
     *
     * @param passwordToSave
     * @return
     */
    protected String getPasswordDataToSave(String passwordToSave) {
        // If VAULTSAVE is chosen but the user refuses the vault key, control falls through and the
        // password is not saved.
        if (getState() == PwdHandling.QUICKSAVE) return quickSavePrefix + encodePassword(passwordToSave, JXWVault.getQuickSaveKey());
        else if (getState() == PwdHandling.VAULTSAVE) {
            String key = checkVault();
            if (key != null) return vaultPrefix + encodePassword(passwordToSave, key);
        }

        // else if neither of the above, don't save the password
        return "";
    }

    /**
     * parse an encrypted password string, extract the password, decode it and return it.
     * If there is no password available, or if the user refuses to enter the key, return null.
     *
     * @param savedPasswordData
     * @return
     */
    protected String getPasswordDataFromLoad(String savedPasswordData) {
        try {
            // Data with neither prefix, including an empty string, ends at the final return as no
            // password.
            if (savedPasswordData.startsWith(quickSavePrefix)) {
                return decodePassword(savedPasswordData.substring(quickSavePrefix.length()), JXWVault.getQuickSaveKey());
            }
            else if (savedPasswordData.startsWith(vaultPrefix)) {
                savedPasswordData = savedPasswordData.substring(vaultPrefix.length());
                String key = checkVault();
                if (key == null) {
                    return null;
                }
                return decodePassword(savedPasswordData, key);
            }
        }
        catch (Exception e) {
            log.fine("unexpected exception parsing password:" + e);
            return null;
        }
        return null; // no saved password.
    }

    /**
     * returns the vault key; if the vault is not currently open this
     * asks the user to enter the key.
     *
     * @return the vault key, or null if the user did not enter one
     */
    protected String checkVault() {
        // Only prompts when the vault is locked.
        if (JXWVault.getKey() != null) return new String(JXWVault.getKey());

        // okay, it was null, attempt to get the key from the user....
        JXWVault.enterVaultKey(displayFrame);
        char key[] = JXWVault.getKey();
        // A null or empty key means the user refused, so the caller gets null.
        if (key == null || key.length == 0) return null; // user refused to enter key.
        return new String(JXWVault.getKey());
    }

    /**
     * saves the data; over-ridden here to reset the status of the vault if the
     * user *refused* to enter the password.  This will allow the dialog to pop
     * up again if they try again, giving them a second oppotunity to unlock
     * the passwords.
     */
    public void save()
    {
        JXWVault.resetUserRefusedKeyEntry();
        super.save();
    }
}
