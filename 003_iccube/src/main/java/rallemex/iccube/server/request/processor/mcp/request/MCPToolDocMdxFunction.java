/*
 * Serves the MCP tool that looks up MDX function documentation in the installed help tree. It
 * reads the function name argument and asks MCPToolDocMdxFunctionUtil for candidate Markdown files
 * under help/doc/en/server/mdx, passing 6 as the count. It returns the filtered page of a single
 * match, one header line per candidate when there are several, or an error. Every path ends in the
 * same Gson-serialized map, using the keys content, format or error, returned through a lambda.
 */
package rallemex.iccube.server.request.processor.mcp.request;

import com.google.gson.Gson;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.server.request.processor.mcp.MCPToolHandler;
import rallemex.iccube.server.request.processor.mcp.MCPToolResponse;

import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MCPToolDocMdxFunction extends MCPToolHandler {

    public static final String ARG_FUNCTION_NAME = "function_name";

    /**
     * Built once when the class loads, from a fresh handler instance passed to the inherited tool
     * factory.
     */
    public static McpStatelessServerFeatures.SyncToolSpecification SPEC = tool(new MCPToolDocMdxFunction());

    @Override
    public String name() {
        return "mdx_function_documentation";
    }

    @Override
    public String description() {
        return "MDX documentation of an existing function or a list of similar existing functions";
    }

    @Override
    public String inputSchema() {
        // The placeholder is replaced with ARG_FUNCTION_NAME, so the schema key and the key read
        // in handle stay the same.
        return """
                {
                    "type": "object",
                    "required": [
                        "${function_name}"
                    ],
                    "properties": {
                        "${function_name}": {
                            "type": "string",
                            "description": "The MDX Function"
                        }
                    },
                    "additionalProperties": false
                }
                """
                .replace("${function_name}", ARG_FUNCTION_NAME);
    }

    @Override
    protected MCPToolResponse handle(OlapEngineRequestContext context, McpSchema.CallToolRequest request) {

        String functionName = getStringArgument(request, ARG_FUNCTION_NAME);

        File help = context.asRuntimeContext().getInstallHelpDirectory();
        File dir = new File(help, "help/doc/en/server/mdx");

        Map<String, Object> response = new HashMap<>();

        // When the documentation directory is absent, the whole reply is the single "no help
        // available" error.
        if (dir.exists()) {

            List<Path> mdFiles = MCPToolDocMdxFunctionUtil.searchFunctionCandidates(dir, functionName, 6);

            // With no candidates only the error key is set, because neither size branch below
            // matches an empty list.
            if (mdFiles.isEmpty()) {
                response.put("error", "the MDX Function '" + functionName + "' or similar not found icCube");
            }

            if (mdFiles.size() == 1) {
                try {
                    // Exactly one candidate returns its whole page filtered to the accepted
                    // sections, and this is the only branch that sets format to MD.
                    String content = MCPToolDocMdxFunctionUtil.cleanAndFilterMD(mdFiles.getFirst(), MCPToolDocMdxFunctionUtil.accepted);
                    response.put("content", content);
                    response.put("format", "MD");
                } catch (IOException e) {
                    response.put("error", "internal error " + e.getMessage());
                }
            } else if (mdFiles.size() > 1) {
                try {
                    StringBuilder builder = new StringBuilder("No match, potential candidates:\n");
                    for (Path mdFile : mdFiles) {
                        // Only the Header section of each candidate is kept. The "##" markers are
                        // removed and whitespace runs are collapsed to single spaces, so each
                        // candidate fits on one line of the list.
                        String content = MCPToolDocMdxFunctionUtil.cleanAndFilterMD(mdFile, List.of(MCPToolDocMdxFunctionUtil.MDHeaders.Header)).replace("##", "").replaceAll("\\s+", " ").trim();
                        builder.append(content).append("\n");
                    }
                    response.put("content", builder.toString());
                } catch (IOException e) {
                    response.put("error", "internal error " + e.getMessage());
                }
            }

        } else {
            response.put("error", "no help available");
        }

        String answer = new Gson().toJson(response);

        // The JSON is computed eagerly, so the lambda returns the same finished string on every
        // call.
        return () -> answer;
    }

}
