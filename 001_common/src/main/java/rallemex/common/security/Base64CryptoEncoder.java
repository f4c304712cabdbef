package rallemex.common.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Hides a value from a casual reader: its UTF-8 bytes in Base64.
 */
public class Base64CryptoEncoder implements ICryptoEncoder {

    @Override
    public char getMarker() {
        return '\u2601';
    }

    @Override
    public String encrypt(String clear) {
        // Needs no key: decrypt is the exact inverse of encrypt.
        return Base64.getEncoder().encodeToString(clear.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String decrypt(String encrypted) {
        // Invalid Base64 throws an IllegalArgumentException, which is not wrapped.
        return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
    }
}
