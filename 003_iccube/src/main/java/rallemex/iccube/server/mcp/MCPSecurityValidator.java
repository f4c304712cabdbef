/*
 * Refuses MCP transport requests whose headers carry no verifiable bearer token by throwing a 401
 * security exception. validateHeaders picks the Authorization value from the header map and hands
 * it to the static verify. verify strips the prefix and has MCPToken check the rest with the
 * MCPKeyProvider key. verify reports every failure as null rather than throwing, so
 * validateHeaders only has to test for null.
 */
package rallemex.iccube.server.mcp;

import rallemex.iccube.olap.loggers.OlapLoggers;

import io.modelcontextprotocol.server.transport.ServerTransportSecurityException;
import io.modelcontextprotocol.server.transport.ServerTransportSecurityValidator;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Refuses (401) an MCP request without a valid "Authorization: Bearer" token of MCPToken.
 */
public class MCPSecurityValidator implements ServerTransportSecurityValidator {

    private static final String BEARER = "Bearer ";

    @Override
    public void validateHeaders(Map<String, List<String>> headers) throws ServerTransportSecurityException {
        // Header names are matched in any case, an entry with an empty value list is skipped, and
        // only the first value of the first match is checked.
        String authorization = headers.entrySet().stream()
                .filter(header -> header.getKey().equalsIgnoreCase("Authorization") && !header.getValue().isEmpty())
                .map(header -> header.getValue().getFirst()).findFirst().orElse(null);
        // A missing header reaches verify as null and gets the same 401 as a bad token.
        if (verify(authorization) == null) {
            throw new ServerTransportSecurityException(401, "missing or invalid bearer token");
        }
    }

    /**
     * The claims of the bearer token of the Authorization header; null when none or not valid.
     */
    @Nullable
    public static MCPTokenClaimsSet verify(@Nullable String authorization) {
        // The prefix match is case-sensitive, so "bearer abc" is refused.
        if (authorization == null || !authorization.startsWith(BEARER)) {
            return null;
        }
        try {
            // For "Bearer  abc " the substring is " abc " and trim leaves "abc".
            return MCPToken.verify(MCPKeyProvider.getOrCreateInstance(), authorization.substring(BEARER.length()).trim());
        } catch (Exception ex) {
            // Any exception from loading the key or checking the token is logged at debug level
            // and becomes null.
            OlapLoggers.MCP_REQUEST.debug("[MCP] token refused : " + ex.getMessage());
            return null;
        }
    }
}
