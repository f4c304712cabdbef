/*
 * Encrypts string maps into compact JWE strings and back for the header and parameter fields of
 * MCP tokens. Each instance generates its own random 256-bit AES key, used directly as the
 * AES-256-GCM content key. So a value can be decrypted only by the instance that encrypted it.
 * Both directions log failures and return null instead of throwing.
 */
package rallemex.iccube.server.mcp;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.jetbrains.annotations.Nullable;

public class MCPTokenCrypto {

    /**
     * Direct mode means no per-message key wrapping: the shared secret itself encrypts the
     * content.
     */
    private static final JWEAlgorithm FIELD_JWE_ALG = JWEAlgorithm.DIR;
    private static final EncryptionMethod FIELD_ENC_METHOD = EncryptionMethod.A256GCM;
    
    private final SecretKey fieldEncryptionKey;

    private MCPTokenCrypto(SecretKey fieldEncryptionKey) {
        this.fieldEncryptionKey = fieldEncryptionKey;
    }

    public static MCPTokenCrypto create() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // 256 bits is the key size that A256GCM needs; in direct mode a key of another size would
        // be rejected.
        keyGen.init(256);
        SecretKey fieldEncryptionKey = keyGen.generateKey();

        return new MCPTokenCrypto(fieldEncryptionKey);
    }
    
    //--

    @Nullable
    public String encryptField(Map<String, String> plain) {
        try {
            // The copy into a LinkedHashMap keeps the entries in the caller's iteration order
            // inside the JSON payload.
            Payload payload = new Payload(new LinkedHashMap<>(plain));

            JWEObject jwe = new JWEObject(
                new JWEHeader.Builder(FIELD_JWE_ALG, FIELD_ENC_METHOD).build(),
                payload
            );

            jwe.encrypt(new DirectEncrypter(fieldEncryptionKey));
            return jwe.serialize();
        }
        catch (JOSEException ex) {
            OlapLoggers.MCP.error("[MCP] encryption error", ex);
            return null;
        }
    }

    @Nullable
    public Map<String, String> decryptField(String encrypted) {
        try {
            JWEObject jwe = JWEObject.parse(encrypted);
            // GCM authenticates the content, so a string changed after encryption, or encrypted by
            // another instance's key, fails here and yields null.
            jwe.decrypt(new DirectDecrypter(fieldEncryptionKey));

            Map<String, Object> raw = jwe.getPayload().toJSONObject();

            Map<String, String> result = new LinkedHashMap<>();
            // Values are turned into text with String.valueOf, so strings written by encryptField
            // come back unchanged.
            for (Map.Entry<String, Object> entry : raw.entrySet()) {
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            return result;
        }
        catch (JOSEException | ParseException ex) {
            OlapLoggers.MCP.error("[MCP] encryption error", ex);
            return null;
        }
    }
}
