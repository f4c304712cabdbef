/*
 * Lists, for an MCP client, the names of the OLAP schemas the caller may see. The tool takes no
 * arguments, since its input schema allows only an empty object. It gathers the engine, the
 * application and schema permissions and the runtime view from the request context, asks the
 * engine for every authorized schema name, and wraps the list in MCPToolSchemaNames.
 */
package rallemex.iccube.server.request.processor.mcp.request;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.server.request.processor.mcp.MCPToolHandler;
import rallemex.iccube.server.request.processor.mcp.MCPToolResponse;
import rallemex.iccube.server.request.processor.mcp.response.MCPToolSchemaNames;

import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

public class MCPToolGetSchemaNames extends MCPToolHandler {

    public static McpStatelessServerFeatures.SyncToolSpecification SPEC = tool(new MCPToolGetSchemaNames());

    @Override
    public String name() {
        return "get_schema_names";
    }

    @Override
    public String description() {
        return "Retrieves the names of the OLAP schemas.";
    }

    @Override
    public String inputSchema() {
        return """
                {
                    "type": "object",
                    "additionalProperties": false
                }
                """;
    }

    @Override
    protected MCPToolResponse handle(OlapEngineRequestContext context, McpSchema.CallToolRequest request) {

        OlapEngineComponent engine = context.getOlapEngineComponent();
        OlapRoleApplicationPermissions applicationPermissions = context.getApplicationPermissions();
        IOlapSchemasPermission schemasPermissions = context.getSchemasPermissions();
        OlapRuntimeContext rContext = context.asRuntimeContext();

        // The filtering by the caller's permissions happens inside this engine call, which
        // receives both permission objects.
        List<String> names = engine.getAllAuthorizedSchemaNames(rContext, applicationPermissions, schemasPermissions);

        return new MCPToolSchemaNames(names);

    }

}
