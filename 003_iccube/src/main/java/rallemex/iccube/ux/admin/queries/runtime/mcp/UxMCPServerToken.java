package rallemex.iccube.ux.admin.queries.runtime.mcp;

import rallemex.iccube.ux.common.reply.UxReplyPayload;

/**
 * A created MCP token: {"token"}.
 */
public record UxMCPServerToken(String token) implements UxReplyPayload {
}
