/*
 * Gathers the fixed, unmodifiable list of tool specifications the MCP server offers, one from each
 * tool class. To add a tool, give it a SPEC and list it here.
 */
package rallemex.iccube.server.request.processor.mcp;

import rallemex.iccube.server.request.processor.mcp.request.MCPToolDocMdxFunction;
import rallemex.iccube.server.request.processor.mcp.request.MCPToolExecuteMdxQuery;
import rallemex.iccube.server.request.processor.mcp.request.MCPToolGetSchemaNames;

import io.modelcontextprotocol.server.McpStatelessServerFeatures;

import java.util.List;

public final class MCPTools {

    /**
     * The tools the MCP server offers.
     */
    public static final List<McpStatelessServerFeatures.SyncToolSpecification> TOOLS = List.of(
            MCPToolGetSchemaNames.SPEC,
            MCPToolExecuteMdxQuery.SPEC,
            MCPToolDocMdxFunction.SPEC
    );

    /**
     * Only holds the list; never instantiated.
     */
    private MCPTools() {
    }
}
