package rallemex.iccube.server.mcp;

import rallemex.iccube.server.context.IcCubeServerSessionContext;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpTransportContextExtractor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

/**
 * Hands the tools the token's claims (verified by the HTTP component's MCP filter) and the session
 * its sign-in filters opened.
 */
public class MCPRequestContextExtractor implements McpTransportContextExtractor<HttpServletRequest> {

    /**
     * The keys are class names; MCPToolHandler reads both values back under these same keys.
     */
    public static final String CLAIMS = MCPTokenClaimsSet.class.getName();
    public static final String SESSION = IcCubeServerSessionContext.class.getName();

    @Override
    public McpTransportContext extract(HttpServletRequest request) {
        // Map.of refuses null values, so the claims attribute must be set on every request
        // reaching this point.
        return McpTransportContext.create(Map.of(
                CLAIMS, request.getAttribute(CLAIMS),
                SESSION, IcCubeServerSessionContext.getOrCreateSessionContext(request)));
    }
}
