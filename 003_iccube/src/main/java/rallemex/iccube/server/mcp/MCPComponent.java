package rallemex.iccube.server.mcp;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.ai.AIServlet;
import rallemex.iccube.server.http.IcCubeHttpComponent;
import rallemex.iccube.server.request.processor.mcp.MCPTools;
import rallemex.iccube.server.version.IcCubeServerVersion;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpStatelessSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStatelessServerTransport;
import io.modelcontextprotocol.spec.McpSchema;

public class MCPComponent {
    
    private final MCPComponentConfiguration configuration;
    private final String address;
    private final AIServlet servlet;
    private final HttpServletStatelessServerTransport transportProvider;
    private final McpStatelessSyncServer syncServer;

    public MCPComponent(IcCubeHttpComponent httpComponent, MCPComponentConfiguration configuration) {
        this.configuration = configuration;
        // The address is worked out by the HTTP component from this configuration; the transport
        // endpoint comes from the configured URL instead.
        this.address = httpComponent.getMCPAddress(configuration);

        this.servlet = new AIServlet();
        
        this.transportProvider = HttpServletStatelessServerTransport.builder()
            .messageEndpoint(configuration.getUrlForMCP())
            .securityValidator(new MCPSecurityValidator())
            .contextExtractor(new MCPRequestContextExtractor())
            .build();

        // The false argument is the tools list-changed flag, so clients are not told that the tool
        // list may change at run time.
        McpSchema.ServerCapabilities capabilities = McpSchema.ServerCapabilities.builder()
            .tools(false)
            .build();
        
        this.syncServer = McpServer.sync(transportProvider)
            .serverInfo(McpSchema.Implementation.builder("icCube", IcCubeServerVersion.get().toString()).build())
            .validateToolInputs(true)
            .capabilities(capabilities)
            .tools(MCPTools.TOOLS)
            .build();
    }

    public MCPComponentConfiguration getConfiguration() {
        return configuration;
    }

    public String getAddress() {
        return address;
    }
    
    public HttpServletStatelessServerTransport getTransportProvider() {
        return transportProvider;
    }

    //TODO should we use latch and waitfor?
    public void shutdownNow() {
        OlapLoggers.MCP.info("[MCP] MCP server shutdown");
        // A RuntimeException from closing is logged and swallowed so shutdown never fails, and the
        // finally block logs completion in both cases.
        try {
            syncServer.closeGracefully();
        }
        catch (RuntimeException ex) {
            OlapLoggers.MCP.warn("[MCP] MCP server shutdown error", ex);
        }
        finally {
            OlapLoggers.MCP.info("[MCP] MCP server shutdown : done");
        }
    }
}
