package rallemex.common.security;

/**
 * Encodes secrets (e.g. passwords) stored in text files; an encoded value is written behind the
 * encoder's marker character.
 */
public interface ICryptoEncoder {

    /**
     * Must differ between encoders so that the stored text tells which encoder decodes it.
     */
    char getMarker();

    String encrypt(String clear);

    String decrypt(String encrypted);
}
