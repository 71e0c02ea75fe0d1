package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBBase64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * Static utilities for JXWorkBench.
 */
public class JXWUtil {

    /**
     * the maker's public key (X.509, base64); licence keys are its SHA256withRSA signatures of the user name.
     */
    private static final String LICENCE_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyjrNlcIfdxKOXh8dGF9x/iLC4W/e" +
            "kb3VOs65P8AMazpwRoXtcMk6pILxopb811wA374uez4zVxLEpYQLwjGkTq33LfvE6s+2Yq8G" +
            "6M1wBgXl386lbLuPOduWopVp1FOypfyzHXOF4xzJ8aMLNOD1WYDHcDkWR5YkkMe8emDFGDGQ" +
            "aGm0egUXyIXh86mXXofsFZ6rLZpCF5jZb79LKqWRl/+zcLoRYXVr6Bw/ErjUzVg5EMLdhXVt" +
            "JAdzq3aIg2x4v94kzC0TUXexpMTB2r7AlVCFLX5c+bW2Xp1DOZDPf6+nS1kXKApeiMu6TidH" +
            "IAovGFhSm/sN+m0TCFo/1XH8ywIDAQAB";

    private static Logger log = Logger.getLogger(JXWUtil.class.getName());

    /**
     * checks a licence key against the licenced user.
     *
     * @param user the licenced user (or company) name
     * @param key  the base64 licence key
     * @return true only if the key is a valid signature of the user name
     */
    public static boolean checkLicence(String user, String key) {
        // A null user or a blank key is refused before any key work. A key with spaces around it
        // still passes, since it is trimmed below.
        if (user == null || key == null || key.trim().length() == 0) return false;

        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(LICENCE_PUBLIC_KEY)));
            byte[] signature = CBBase64.stringToBinary(key.trim());
            // A key that decodes to nothing counts as no licence.
            if (signature == null || signature.length == 0) return false;

            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the UTF-8 bytes of the exact name, so a name that differs in
            // case or spacing does not verify.
            verifier.update(user.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signature);
        }
        catch (Exception e) {
            // Any failure, including a malformed key or a missing algorithm, is logged only at
            // fine level and reads as an invalid licence.
            log.fine("licence key check failed: " + e);
            return false;
        }
    }
}
