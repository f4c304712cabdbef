/*
 * Never flagged as an error; Gson writes the list under the record's field name schemaNames.
 */
package rallemex.iccube.server.request.processor.mcp.response;

import rallemex.iccube.server.request.processor.mcp.MCPToolResponse;

import com.google.gson.Gson;

import java.util.List;

/**
 * JSON {"schemaNames": [...]}.
 */
public record MCPToolSchemaNames(List<String> schemaNames) implements MCPToolResponse {

    @Override
    public String asText() {
        return new Gson().toJson(this);
    }
}
