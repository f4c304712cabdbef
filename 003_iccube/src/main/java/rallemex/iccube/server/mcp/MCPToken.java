/*
 * Issues and checks RS256-signed JWTs that carry an MCPTokenClaimsSet under the "cs" claim. create
 * takes the subject from the claim set's user name and sets the fixed issuer, both audiences,
 * issue and not-before times of now, an expiry and a random token ID. It signs with the provider's
 * private key and puts its key ID in the header. verify rebuilds a key set from the provider's
 * public key under the same key ID. It then requires RS256, the issuer, a fixed set of claims and
 * at least one known audience. It returns the claim set with its encrypted fields decrypted by the
 * provider's crypto. Any failure is logged and rethrown as a RuntimeException with a generic
 * message.
 */
package rallemex.iccube.server.mcp;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.proc.SimpleSecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class MCPToken {
    
    private static final String ISSUER = "https://vendor.example";
    private static final Set<String> AUDIENCE = Set.of(
        "https://vendor.example/app/ai",
        "https://vendor.example/app/mcp"
    );
    /**
     * Lifetime used when create gets a null ttl: a token issued now expires thirty minutes later.
     */
    private static final Duration TOKEN_TTL = Duration.ofMinutes(30);

    public static String create(MCPKeyProvider keys, MCPTokenClaimsSet claimSet) {
        return create(keys, null, claimSet);
    }

    public static String create(MCPKeyProvider keys, @Nullable Duration ttl, MCPTokenClaimsSet claimSet) {
        try {
            Instant now = Instant.now();

            // The claim set is a map, so it is serialized as a nested JSON object under "cs"; any
            // encrypted header and parameter fields inside it are already compact strings.
            JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .subject(claimSet.getUserName())
                .issuer(ISSUER)
                .audience(Arrays.asList(AUDIENCE.toArray(new String[0])))
                .issueTime(Date.from(now))
                .notBeforeTime(Date.from(now))
                .expirationTime(Date.from(now.plus(ttl != null ? ttl : TOKEN_TTL)))
                .jwtID(UUID.randomUUID().toString())
                .claim("cs", claimSet)
                .build();

            // The key ID in the header must match the one verify puts on the public key, or key
            // selection finds no key.
            SignedJWT signedJWT = new SignedJWT(
                new JWSHeader.Builder(JWSAlgorithm.RS256)
                    .keyID(keys.signingKeyId())
                    .type(JOSEObjectType.JWT)
                    .build(),
                claims
            );

            JWSSigner signer = new RSASSASigner(keys.signingPrivateKey());
            signedJWT.sign(signer);

            return signedJWT.serialize();
        }
        catch (Exception ex) {
            OlapLoggers.AI.error("[AI] token creation error", ex);
            // The thrown exception carries no cause, so the underlying error appears only in the
            // log.
            throw new RuntimeException("[AI] token error");
        }
    }
    
    public static MCPTokenClaimsSet verify(MCPKeyProvider keys, String tokenS) {
        try {
            DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();

            RSAKey rsaKey = new RSAKey.Builder(keys.signingPublicKey())
                .keyID(keys.signingKeyId())
                .build();

            JWKSource<SecurityContext> jwkSource = new ImmutableJWKSet<>(new JWKSet(rsaKey));
            processor.setJWSKeySelector(new JWSVerificationKeySelector<>(
                JWSAlgorithm.RS256,
                jwkSource
            ));

            // The template requires an exact issuer match. The named claims must all be present,
            // so a token without "jti" or "cs" is rejected. The base verifier also rejects expired
            // tokens.
            DefaultJWTClaimsVerifier<SecurityContext> claimsVerifier = new DefaultJWTClaimsVerifier<>(
                new JWTClaimsSet.Builder()
                    .issuer(ISSUER)
                    .build(),
                Set.of("sub", "iss", "aud", "exp", "iat", "jti", "cs")
            ) {
                @Override
                public void verify(JWTClaimsSet claimsSet, SecurityContext context) throws BadJWTException {
                    super.verify(claimsSet, context);

                    // Any overlap is enough: a token whose audience lists only the MCP audience
                    // passes, while a missing or unrelated audience fails.
                    if (claimsSet.getAudience() == null
                            || claimsSet.getAudience().stream().noneMatch(AUDIENCE::contains)) {
                        throw new BadJWTException("invalid audience");
                    }
                }
            };
            processor.setJWTClaimsSetVerifier(claimsVerifier);

            // Parses the token, picks the key by RS256 and key ID, checks the signature, then runs
            // the claims verifier above, throwing on any failure.
            JWTClaimsSet claimsSet = processor.process(tokenS, new SimpleSecurityContext());
            
            // Decryption needs the same crypto, and so the same in-memory key, that encrypted the
            // fields when the token was created.
            return MCPTokenClaimsSet.create(keys.getCrypto(), claimsSet);
        }
        catch (Exception ex) {
            OlapLoggers.AI.error("[AI] token verification failed", ex);
            throw new RuntimeException("[AI] token error");
        }
    }
}
