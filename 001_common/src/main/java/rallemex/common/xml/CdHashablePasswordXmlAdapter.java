/*
 * Reads a password from XML, decoding it with the Base64 encoder when its first character is that
 * encoder's marker and otherwise returning it unchanged. Writing always produces an empty string,
 * so no password value is ever written out.
 */
package rallemex.common.xml;

import rallemex.common.security.Base64CryptoEncoder;
import rallemex.common.security.ICryptoEncoder;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML Adapter for the PASSWORD type
 */
public class CdHashablePasswordXmlAdapter
        extends XmlAdapter<String, String> {

    private ICryptoEncoder encoder = new Base64CryptoEncoder();

    @Override
    public String unmarshal(String encryptedPassword) {
        // The length check lets an empty string pass through unchanged instead of failing on
        // charAt.
        if (encryptedPassword.length() > 0 && encryptedPassword.charAt(0) == encoder.getMarker()) {
            return encoder.decrypt(encryptedPassword.substring(1));
        } else {
            return encryptedPassword;
        }
    }

    @Override
    public String marshal(String clearPassword) {
        // Ignores its argument, so a save followed by a load yields an empty password.
        return "";
    }
}
