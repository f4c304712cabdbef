/*
 * Turns stored password text into a CdPassword holding both the clear value and the original
 * stored text, choosing the decoder by the first character: a fixed legacy marker, the AES marker,
 * or the Base64 marker. Unmarked text is treated as already clear. On write, the stored text is
 * reused unless it is absent or no longer decodes to the current clear value; otherwise the clear
 * value is AES-encrypted, prefixed with the AES marker and cached on the object. unmarshalVariable
 * gives the same AES handling for plain strings used by variable substitution.
 */
package rallemex.common.xml;

import rallemex.common.security.AESCryptoEncoder;
import rallemex.common.security.Base64CryptoEncoder;
import rallemex.common.security.CdPassword;
import rallemex.common.utils.CdStringUtils;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * XML Adapter for the PASSWORD type
 */
public class CdPasswordXmlAdapter
        extends XmlAdapter<String, CdPassword> {

    /**
     * AES encoder shared by unmarshal and marshal; its marker prefixes every value this adapter
     * writes.
     */
    private final AESCryptoEncoder defaultEncoder = new AESCryptoEncoder();

    @Nullable
    public static String unmarshalVariable(@Nullable String encryptedPassword) {

        // Logic must be similar to logic found in #unmarshal

        if (CdStringUtils.isNullOrBlank(encryptedPassword)) {
            // Null or blank text is returned as is, which also guards the charAt below.
            return encryptedPassword;
        }
        AESCryptoEncoder defaultEncoder = new AESCryptoEncoder();
        // Only the AES marker is recognised here; legacy and Base64 marked values come back
        // undecoded.
        if (encryptedPassword.charAt(0) == defaultEncoder.getMarker()) {
            return defaultEncoder.decrypt(encryptedPassword.substring(1));
        } else {
            return encryptedPassword;
        }
    }

    @Override
    public CdPassword unmarshal(String encryptedPassword) {

        try {
            if (!encryptedPassword.isEmpty()) {
                // Legacy marker, checked first, whose payload is read with the old AES decryption
                // routine.
                if (encryptedPassword.charAt(0) == '\u2602') {
                    // The second argument keeps the text exactly as stored, marker included, so
                    // marshal can write it back unchanged.
                    return new CdPassword(defaultEncoder.decryptOld(encryptedPassword.substring(1)), encryptedPassword);
                } else if (encryptedPassword.charAt(0) == defaultEncoder.getMarker()) {
                    return new CdPassword(defaultEncoder.decrypt(encryptedPassword.substring(1)), encryptedPassword);
                } else {
                    Base64CryptoEncoder b64encoder = new Base64CryptoEncoder();
                    if (encryptedPassword.charAt(0) == b64encoder.getMarker()) {
                        return new CdPassword(b64encoder.decrypt(encryptedPassword.substring(1)), encryptedPassword);
                    }
                }
            }

            // Not encrypted
            return new CdPassword(encryptedPassword, encryptedPassword);
        } catch (RuntimeException ex) {
            Logger.getLogger("icCube.builder").error("[xml] encrypted password error", ex);
            // Any decoding failure is logged and replaced by a fixed placeholder clear value,
            // while the original stored text is kept.
            return new CdPassword("ic3-invalid-password", encryptedPassword);
        }

    }

    @Override
    @Nullable
    public String marshal(CdPassword clearPassword) {
        // A missing object or clear value writes nothing.
        if (clearPassword == null || clearPassword.clear == null) {
            return null;
        }

        //noinspection ConstantConditions
        if (clearPassword.encrypted == null || clearPassword.encrypted.isEmpty() ||
                // Old password value (not crypted), or changed
                !clearPassword.clear.equals(unmarshal(clearPassword.encrypted).clear)) {

            // The result is cached on the object, so a second marshal finds that the stored text
            // decodes to the same clear value and takes the else branch.
            String encrypted = defaultEncoder.getMarker() + defaultEncoder.encrypt(clearPassword.clear);
            clearPassword.encrypted = encrypted;
            return encrypted;
        } else {
            return clearPassword.encrypted;
        }
    }
}
