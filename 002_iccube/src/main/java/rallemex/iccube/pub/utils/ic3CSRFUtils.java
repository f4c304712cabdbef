package rallemex.iccube.pub.utils;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * CSRF tokens: each principal gets its own random token when created.
 */
public final class ic3CSRFUtils {

    /**
     * One generator is shared by every call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private ic3CSRFUtils() {
    }

    /**
     * A new random token (32 bytes, URL-safe base64 without padding).
     */
    public static String generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 bytes encode to 43 characters: 256 bits / 6 bits per character, rounded up.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
