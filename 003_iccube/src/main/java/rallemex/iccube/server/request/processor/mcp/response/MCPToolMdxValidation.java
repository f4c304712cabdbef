/*
 * Always flagged as an error for the client; its text is the record serialized by Gson, keyed by
 * the field name "error".
 */
package rallemex.iccube.server.request.processor.mcp.response;

import rallemex.iccube.server.request.processor.mcp.MCPToolResponse;

import com.google.gson.Gson;

/**
 * A statement that compiled but failed on execution: JSON {"error"}.
 */
public record MCPToolMdxValidation(String error) implements MCPToolResponse {

    public static MCPToolMdxValidation error(String error) {
        return new MCPToolMdxValidation(error);
    }

    @Override
    public String asText() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean isError() {
        return true;
    }
}
