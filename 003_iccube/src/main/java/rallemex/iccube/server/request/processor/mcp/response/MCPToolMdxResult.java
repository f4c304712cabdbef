/*
 * A tool answer holding either a preview or an error with an optional location. ok sets only the
 * preview; both error factories set only the error and location. isError is keyed on the preview
 * alone, and asText sends the preview as is or the record as Gson JSON.
 */
package rallemex.iccube.server.request.processor.mcp.response;

import rallemex.common.exception.CdErrorLocation;
import rallemex.iccube.server.request.processor.mcp.MCPToolResponse;

import com.google.gson.Gson;

import org.jetbrains.annotations.Nullable;

/**
 * The answer of an MDX query: its tab-separated preview, or its error as JSON {"error", "location"}.
 */
public record MCPToolMdxResult(@Nullable String preview, @Nullable String error, @Nullable CdErrorLocation location) implements MCPToolResponse {

    public static MCPToolMdxResult ok(String preview) {
        return new MCPToolMdxResult(preview, null, null);
    }

    public static MCPToolMdxResult error(@Nullable String error) {
        return error(error, null);
    }

    public static MCPToolMdxResult error(@Nullable String error, @Nullable CdErrorLocation location) {
        // A null message becomes "error", so an error answer always names one.
        return new MCPToolMdxResult(null, error != null ? error : "error", location);
    }

    @Override
    public String asText() {
        // Gson leaves null fields out by default, so the JSON has no preview, and no location when
        // that is null.
        return preview != null ? preview : new Gson().toJson(this);
    }

    @Override
    public boolean isError() {
        // ok("") still counts as a success: only a null preview is an error.
        return preview == null;
    }
}
