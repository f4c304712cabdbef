/*
 * Encrypts and decrypts with AES under a key fixed in the class, building a new Cipher on each
 * call. encrypt draws a fresh 12-byte IV on every call, so the same clear text gives a different
 * result each time. decrypt reads the IV back from the front of the decoded bytes, and GCM checks
 * the 128-bit tag, so changed text fails instead of decrypting. decryptOld reads the earlier ECB
 * format, which has no IV. Every GeneralSecurityException becomes an unchecked
 * IllegalStateException.
 */
package rallemex.common.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the passwords of the configuration files, with the encoder's own key: the
 * value is Base64 of a random IV followed by the AES/GCM cipher text. The older format
 * (decryptOld) is Base64 of the AES/ECB cipher text.
 */
public class AESCryptoEncoder implements ICryptoEncoder {

    private static final byte[] KEY = "rallemex.olap.k1".getBytes(StandardCharsets.US_ASCII);

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The marker written in front of a value tells which encoder must read it back.
     */
    @Override
    public char getMarker() {
        return '\u2603';
    }

    @Override
    public String encrypt(String clear) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
            // The IV comes first and then the cipher text, which carries the GCM tag at its end.
            // For example, 6 clear bytes give 12 + 6 + 16 = 34 bytes before Base64.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("AES encryption error", ex);
        }
    }

    @Override
    public String decrypt(String encrypted) {
        try {
            byte[] content = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is bytes 0 to 11 of the decoded content, and the rest is cipher text plus
            // tag. A wrong tag raises AEADBadTagException, which is reported as a decryption
            // error.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, content, 0, IV_LENGTH));
            return new String(cipher.doFinal(content, IV_LENGTH, content.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("AES decryption error", ex);
        }
    }

    public String decryptOld(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("AES decryption error", ex);
        }
    }

    private static SecretKeySpec key() {
        return new SecretKeySpec(KEY, "AES");
    }
}
