package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBIntText;
import com.ca.directory.jxplorer.JXConfig;

import java.awt.Frame;
import java.awt.GridLayout;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The password vault: the vault key is never stored, only a salted PBKDF2 check value of it
 * (in JXConfig), so that a wrong key can be told from the right one.  While unlocked the key
 * is kept in memory, and used to encrypt the 'VS.' passwords of the connection templates.
 */
public class JXWVault {

    private static final String CHECK_PROPERTY = "vault.check";
    private static final String CONNECTIONS_FILE = "connections.txt";
    private static final int SALT_LENGTH = 16;

    /**
     * This class owns the array. setKey zero-fills the old one on a change or lock, so an array
     * taken from getKey goes blank after that.
     */
    private static char[] key;               // the vault key while unlocked, else null
    /**
     * Once set, enterVaultKey returns without asking until resetUserRefusedKeyEntry or a vault
     * setup clears it.
     */
    private static boolean userRefused;      // the user cancelled the last key prompt

    private static JMenuItem keyItem;
    private static JMenuItem managerItem;
    private static JMenuItem clearItem;

    /**
     * @return true if a vault has been set up.
     */
    public static boolean isEnabled() {
        String check = JXConfig.getProperty(CHECK_PROPERTY);
        // A missing or empty check value means no vault.
        return check != null && check.length() > 0;
    }

    /**
     * @return the vault key, or null while the vault is locked.
     */
    public static char[] getKey() {
        return key;
    }

    /**
     * the quick save key, which is the licenced user's name.
     */
    public static String getQuickSaveKey() {
        return JXConfig.getProperty("licencedUser");
    }

    public static void resetUserRefusedKeyEntry() {
        userRefused = false;
    }

    public static void registerMenuComponents(JMenuItem key, JMenuItem manager, JMenuItem clear) {
        keyItem = key;
        managerItem = manager;
        clearItem = clear;
    }

    /**
     * asks the user for the vault key; the right key unlocks the vault.
     */
    public static void enterVaultKey(Frame owner) {
        if (userRefused) return;

        if (!isEnabled()) {
            message(owner, "No Password Vault has been set up (use 'Manage Password Vault').", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        char[][] entered = ask(owner, "Enter Vault Key", "Password Vault key:");
        // Cancel or an empty key stops further prompts. A wrong key only shows an error, so the
        // user is asked again next time.
        if (entered == null || entered[0].length == 0) {
            userRefused = true;
        }
        else if (matches(entered[0])) {
            setKey(entered[0]);
        }
        else {
            message(owner, "Wrong Password Vault key.", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * sets up the vault, or changes its key (re-encoding the vault passwords to the new key).
     */
    public static void showVaultManager(Frame owner) {
        boolean change = isEnabled();
        char[][] keys = change
                ? ask(owner, "Change Password Vault Key", "Current vault key:", "New vault key:", "Repeat new vault key:")
                : ask(owner, "Set up Password Vault", "New vault key:", "Repeat new vault key:");
        if (keys == null) return;

        // With a change the fields are current, new and repeat. Otherwise they are new and repeat.
        // Either way the last two are the new key and its repeat.
        char[] newKey = keys[keys.length - 2];
        String error = null;
        // The current key is checked first, so a wrong current key is reported even when the new
        // keys also differ.
        if (change && !matches(keys[0])) error = "Wrong Password Vault key.";
        else if (newKey.length == 0) error = "The vault key may not be empty.";
        else if (!Arrays.equals(newKey, keys[keys.length - 1])) error = "The new keys do not match.";

        if (error != null) {
            message(owner, error, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The passwords are re-encoded while the old check value is still stored. If this throws,
        // the vault keeps its old key.
        if (change) new JXWSaveLoadTemplate(CONNECTIONS_FILE).recodePasswords(keys[0], newKey);

        JXConfig.setProperty(CHECK_PROPERTY, checkValue(newKey), CBIntText.get("check value of the password vault key"));
        JXConfig.writePropertyFile();
        setKey(newKey);
        userRefused = false;
        setItemsEnabled(true);
        message(owner, "The Password Vault key has been set.", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * deletes the vault and erases the saved passwords.
     */
    public static void clearVault(Frame owner) {
        int response = JOptionPane.showConfirmDialog(owner,
                CBIntText.get("Delete the Password Vault and erase all stored passwords?"),
                CBIntText.get("Clear Password Vault"), JOptionPane.YES_NO_OPTION);
        if (response != JOptionPane.YES_OPTION) return;

        // Removing the check value makes isEnabled false before any password is erased.
        JXConfig.setProperty(CHECK_PROPERTY, null);
        JXConfig.writePropertyFile();
        clearPasswords();
        setItemsEnabled(false);
    }

    /**
     * erases the saved passwords and forgets the vault key.
     */
    public static void clearPasswords() {
        new JXWSaveLoadTemplate(CONNECTIONS_FILE).clearAllVaultPasswords();
        setKey(null);
    }

    private static void setKey(char[] newKey) {
        // The old key is wiped only when it is a different array, so setting the same array again
        // does not blank the live key.
        if (key != null && key != newKey) Arrays.fill(key, '\0');
        key = newKey;
    }

    private static void setItemsEnabled(boolean enabled) {
        if (keyItem != null) keyItem.setEnabled(enabled);
        if (clearItem != null) clearItem.setEnabled(enabled);
    }

    private static void message(Frame owner, String text, int type) {
        JOptionPane.showMessageDialog(owner, CBIntText.get(text), CBIntText.get("Password Vault"), type);
    }

    /**
     * shows one OK/Cancel dialog with a password field per label.
     *
     * @return the typed keys, or null if cancelled.
     */
    private static char[][] ask(Frame owner, String title, String... labels) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        JPasswordField[] fields = new JPasswordField[labels.length];
        for (int i = 0; i < labels.length; i++) {
            panel.add(new JLabel(CBIntText.get(labels[i])));
            panel.add(fields[i] = new JPasswordField(20));
        }

        int response = JOptionPane.showConfirmDialog(owner, panel, CBIntText.get(title),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (response != JOptionPane.OK_OPTION) return null;

        char[][] keys = new char[labels.length][];
        for (int i = 0; i < labels.length; i++) keys[i] = fields[i].getPassword();
        return keys;
    }

    private static byte[] hash(char[] vaultKey, byte[] salt) {
        try {
            // This is 65536 PBKDF2-HMAC-SHA256 rounds giving 256 bits, which is a 32-byte hash.
            PBEKeySpec spec = new PBEKeySpec(vaultKey, salt, 65536, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return base64 of a new random salt followed by the PBKDF2 hash of the key.
     */
    private static String checkValue(char[] vaultKey) {
        // Layout is 16 salt bytes then the 32 hash bytes, 48 bytes in all, which is 64 base64
        // characters. A new salt is drawn on every setup or change.
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        byte[] hash = hash(vaultKey, salt);
        byte[] check = Arrays.copyOf(salt, SALT_LENGTH + hash.length);
        System.arraycopy(hash, 0, check, SALT_LENGTH, hash.length);
        return Base64.getEncoder().encodeToString(check);
    }

    private static boolean matches(char[] vaultKey) {
        try {
            // A missing or malformed check value throws, so every key is a mismatch. A check value
            // that is too short leaves a hash part of the wrong length, so it cannot match.
            byte[] check = Base64.getDecoder().decode(JXConfig.getProperty(CHECK_PROPERTY));
            byte[] hash = hash(vaultKey, Arrays.copyOf(check, SALT_LENGTH));
            // isEqual compares without stopping at the first differing byte.
            return MessageDigest.isEqual(hash, Arrays.copyOfRange(check, SALT_LENGTH, check.length));
        }
        catch (Exception e) {
            return false;
        }
    }
}
