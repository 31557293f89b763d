package syviRel.network;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request/response payload encoding shared by the app and its servers: AES-256-CBC with
 * PKCS#5 padding, keyed by the account's auth string (key = SHA-256(auth), IV = MD5(auth)), the
 * cipher text written as standard Base64. The same text and auth always give the same result.
 * <p>
 * Envelopes: a request's "data_enc" is encryptAuth(JSON of its "data" object, auth); a reply's
 * "data_enc" is encryptAuth(JSON of its "data" object, auth) and stands in place of "data"
 * ("status", "status_det" and the other reply fields stay in clear).
 */
public class EncryptionHelper {

    public static String encryptAuth(String text, String auth) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, auth).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptAuth(String encrypted, String auth) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, auth).doFinal(Base64.getDecoder().decode(encrypted));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode, String auth) throws GeneralSecurityException {
        byte[] authBytes = auth.getBytes(StandardCharsets.UTF_8);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(authBytes);
        byte[] iv = MessageDigest.getInstance("MD5").digest(authBytes);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
