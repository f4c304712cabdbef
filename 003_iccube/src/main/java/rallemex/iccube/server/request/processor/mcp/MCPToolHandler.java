/*
 * The base of MCP tools: a subclass supplies name, description, argument schema and handle, and
 * the static tool method turns a handler into a stateless tool specification whose call function
 * is this instance's call. call reads the token claims and session that MCPRequestContextExtractor
 * put in the transport context and resolves the role permissions the PERMS claim names. It then
 * builds an engine context and a bare IcCubeRequest and runs handle between the status manager's
 * start and completion reports. The response's isError flag becomes the result's error flag.
 */
package rallemex.iccube.server.request.processor.mcp;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.request.IcCubeRequestCategory;
import rallemex.iccube.request.request.IcCubeRequestKind;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.mcp.MCPRequestContextExtractor;
import rallemex.iccube.server.mcp.MCPTokenClaimsSet;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import org.jetbrains.annotations.Nullable;

/**
 * A tool of the MCP server: it runs for the token's user with the role permissions the token names
 * (perms), through the request status manager.
 */
public abstract class MCPToolHandler {

    public abstract String name();

    public abstract String description();

    /**
     * The JSON schema of the tool's arguments.
     */
    public abstract String inputSchema();

    /**
     * Runs after the request is registered and started; a RuntimeException it throws is reported
     * as the request's error and then rethrown.
     */
    protected abstract MCPToolResponse handle(OlapEngineRequestContext context, McpSchema.CallToolRequest request);

    /**
     * The schema string is handed to the builder with the default MCP JSON mapper.
     */
    protected static McpStatelessServerFeatures.SyncToolSpecification tool(MCPToolHandler handler) {
        McpSchema.Tool tool = McpSchema.Tool.builder()
                .name(handler.name())
                .description(handler.description())
                .inputSchema(McpJsonDefaults.getMapper(), handler.inputSchema())
                .build();
        // handler::call binds this one handler instance to every call of the tool.
        return new McpStatelessServerFeatures.SyncToolSpecification(tool, handler::call);
    }

    @Nullable
    protected static String getStringArgument(McpSchema.CallToolRequest request, String name) {
        // Null when the request has no arguments or lacks the name; any non-string value comes
        // back as its toString.
        Object value = request.arguments() != null ? request.arguments().get(name) : null;
        return value != null ? value.toString() : null;
    }

    private McpSchema.CallToolResult call(McpTransportContext transport, McpSchema.CallToolRequest toolRequest) {
        // call needs both values present: the claims attribute must have been stored on the HTTP
        // request before extraction.
        MCPTokenClaimsSet claims = (MCPTokenClaimsSet) transport.get(MCPRequestContextExtractor.CLAIMS);
        IcCubeServerSessionContext session = (IcCubeServerSessionContext) transport.get(MCPRequestContextExtractor.SESSION);
        // The PERMS claim is read as a String and looked up in the application context; an unknown
        // value gives null.
        OlapRolePermissions perms = session.getServerApplicationContext().getRolePermissionsByMCPContext((String) claims.get(MCPTokenClaimsSet.PERMS));
        if (perms == null) {
            // Refused as an error result, not an exception, and before registration, so the status
            // manager never sees this call.
            return result(() -> "unknown permissions of the token", true);
        }
        OlapEngineRequestContext context = new OlapEngineRequestContext(session, perms);
        // No HTTP request backs this request, so it has no properties; the id comes from the
        // current thread.
        IcCubeRequest request = new IcCubeRequest(OlapRequestId.getThreadRequestId(null), IcCubeRequestCategory.MCP, IcCubeRequestKind.MCP, null) {
            @Override
            public String getProperty(String property) {
                return null;
            }

            @Override
            public String getTrackingInfo() {
                return "MCP " + name() + " " + super.getTrackingInfo();
            }
        };
        IcCubeRequestStatusManager statusManager = session.getServerApplicationContext().getRequestStatusManager();
        // Registered under the token's user name from the claims, with the engine context's cancel
        // as the cancel callback.
        statusManager.onRequestReceived(session.getSessionId(), claims.getUserName(), session.getUserTenant(), request, context::cancel);
        Throwable error = null;
        try {
            // Inside the try, so completion is reported even if the start report throws.
            statusManager.onRequestProcessingStarted(request);
            MCPToolResponse response = handle(context, toolRequest);
            return result(response, response.isError());
        } catch (RuntimeException ex) {
            // Kept for the finally block so completion carries the failure.
            error = ex;
            throw ex;
        } finally {
            // Runs after a normal result, an error result or a RuntimeException alike.
            statusManager.onRequestProcessingCompleted(session.getSessionId(), request, error);
        }
    }

    /**
     * The whole answer goes out as a single text content.
     */
    private static McpSchema.CallToolResult result(MCPToolResponse response, boolean error) {
        return McpSchema.CallToolResult.builder().addTextContent(response.asText()).isError(error).build();
    }
}
