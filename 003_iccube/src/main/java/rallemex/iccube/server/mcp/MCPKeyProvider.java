package rallemex.iccube.server.mcp;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.UUID;

/**
 * The server's token keys, made once per run: one RSA signing key with its id, and the crypto of the
 * encrypted claim fields. Tokens do not outlive a restart.
 */
public final class MCPKeyProvider {

    private static MCPKeyProvider instance;

    private final RSAPublicKey publicKey;
    private final RSAPrivateKey privateKey;
    /**
     * A random id for each run, so tokens and JWKS from before a restart carry an id the new key
     * does not have.
     */
    private final String keyId = UUID.randomUUID().toString();
    private final MCPTokenCrypto crypto;

    private MCPKeyProvider(KeyPair keys, MCPTokenCrypto crypto) {
        this.publicKey = (RSAPublicKey) keys.getPublic();
        this.privateKey = (RSAPrivateKey) keys.getPrivate();
        this.crypto = crypto;
    }

    /**
     * synchronized, so concurrent first calls create a single key pair; every later call returns
     * that same instance.
     */
    public static synchronized MCPKeyProvider getOrCreateInstance() throws NoSuchAlgorithmException {
        if (instance == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit RSA key pair.
            generator.initialize(2048);
            instance = new MCPKeyProvider(generator.generateKeyPair(), MCPTokenCrypto.create());
        }
        return instance;
    }

    public MCPTokenCrypto getCrypto() {
        return crypto;
    }

    public RSAPrivateKey signingPrivateKey() {
        return privateKey;
    }

    public RSAPublicKey signingPublicKey() {
        return publicKey;
    }

    public String signingKeyId() {
        return keyId;
    }

    /**
     * The public key set (JSON) the AI server checks the tokens with.
     */
    public String getJWKS() {
        // The set is built from the public key alone, so the private key never appears in it.
        return new JWKSet(new RSAKey.Builder(publicKey).keyID(keyId).build()).toString();
    }
}
