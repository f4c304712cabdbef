/*
 * Runs an MDX query for an MCP client and returns a compact preview of the result. The request
 * context is set up for a tidy result capped at 100 rows and 10 list values, and the query is
 * compiled against the named schema. Execution goes ahead only if the compiled statement asks for
 * a READ lock and the engine returns an authorized schema. The dataset is serialized to tidy JSON,
 * and toCSV re-parses it into a tab-separated table. Failures at each stage return an error
 * response, and only an IO error during serialization throws.
 */
package rallemex.iccube.server.request.processor.mcp.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorLocation;
import rallemex.common.exception.ICdException;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;
import rallemex.iccube.server.request.processor.mcp.MCPToolHandler;
import rallemex.iccube.server.request.processor.mcp.MCPToolResponse;
import rallemex.iccube.server.request.processor.mcp.response.MCPToolMdxResult;
import rallemex.iccube.server.request.processor.mcp.response.MCPToolMdxValidation;
import rallemex.iccube.ux.tidy.serialize.UxTidySerializerUtils;

import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class MCPToolExecuteMdxQuery extends MCPToolHandler {

    public static final String ARG_MDX_QUERY = "mdx_query";

    public static McpStatelessServerFeatures.SyncToolSpecification SPEC = tool(new MCPToolExecuteMdxQuery());

    @Override
    public String name() {
        return "execute_mdx_query";
    }

    @Override
    public String description() {
        return "Execute an MDX query.";
    }

    @Override
    public String inputSchema() {
        return """
                {
                    "type": "object",
                    "required": [
                        "${schema_name}",
                        "${mdx_query}"
                    ],
                    "properties": {
                        "${schema_name}": {
                            "type": "string",
                            "description": "Schema name"
                        },
                        "${mdx_query}": {
                            "type": "string",
                            "description": "The MDX query to execute. Returns a preview of the actual result to limit its size."
                        }
                    },
                    "additionalProperties": false
                }
                """
                .replace("${schema_name}", "schema_name")
                .replace("${mdx_query}", ARG_MDX_QUERY);
    }

    @Override
    protected MCPToolResponse handle(OlapEngineRequestContext context, McpSchema.CallToolRequest request) {

        List<OlapCellProperty> mdxDefaultRequestedCellProperties = OlapIntrinsicCellProperties.DEFAULT_EX;
        Integer tidyMaxRowCount = 100;

        // Requests the default extended cell properties and a 100-row tidy cap. The input schema
        // promises a preview, and this cap, together with the list cap below, is what bounds it.
        context.setupMdxRequestProperties(
                true,
                mdxDefaultRequestedCellProperties,
                true,
                tidyMaxRowCount,
                null,
                null,
                null);

        context.setTidyMaxListCount(10);

        String schemaName = getStringArgument(request, "schema_name");
        String mdx = getStringArgument(request, ARG_MDX_QUERY);

        // The schema and MDX text are recorded before compiling, so they are recorded even for
        // queries that fail to compile.
        context.onMdxDetailAdded("MDX", schemaName, mdx);

        // A random UUID gives each call its own hash key, and that same value is passed to both
        // compile and execute.
        String mdxHash = UUID.randomUUID().toString();

        OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(context, null, null);

        OlapEngineMdxStatementCompilationInfo compiledMdx = mdxHelper.compileMdxStatement(schemaName, mdx, mdxHash, null);

        OlapResStatementDataSet compiledMdxResult = compiledMdx.getResult();

        // Compile errors that carry a CdError are reported with the message rendered through the
        // context's Babylon service, together with the error location.
        if (compiledMdxResult instanceof OlapResErrorMdxStatementDataSet compiledMdxError) {
            ICdException ex = compiledMdxError.getException();
            CdError err = ex != null ? ex.getError() : null;
            CdErrorLocation location = err != null ? err.getLocation() : null;
            if (err != null) {
                return MCPToolMdxResult.error(err.asMessage(context.getBabylonService()), location);
            }
        }

        // Any other non-null compile result is treated as a failure, so a successful compilation
        // is the case where getResult returned null.
        if (compiledMdxResult != null) {
            return MCPToolMdxResult.error(compiledMdxResult.getErrorMessage());
        }

        OlapStatementInstr statementInstr = compiledMdx.getStatementInstr();

        if (statementInstr == null) {
            return MCPToolMdxResult.error("internal error: unexpected missing instr.");
        }

        IcCubeSchemaAccessLockMode schemaAccessLockMode = statementInstr.getSchemaAccessLockMode();

        // Only statements that need a READ schema lock are executed, and any other lock mode is
        // refused.
        if (schemaAccessLockMode != IcCubeSchemaAccessLockMode.READ) {
            return MCPToolMdxResult.error("internal error: unexpected missing access lock");
        }

        OlapEngineComponent olapEngine = context.getOlapEngineComponent();
        OlapSchema schema = olapEngine.getAuthorizedSchema(context, IcCubeSchemaAccessLockMode.READ, schemaName);

        // A null from getAuthorizedSchema is reported to the client as an unknown schema.
        if (schema == null) {
            return MCPToolMdxResult.error("unknown schema: " + schemaName);
        }

        OlapResStatementDataSet result = mdxHelper.executeMdxStatement(compiledMdx, mdxHash, schema, null);

        // Execution errors are returned as a validation error rather than a result error, with
        // "error" used when no message is given.
        if (result.isError()) {
            String err = result.getErrorMessage();
            return MCPToolMdxValidation.error(err != null ? err : "error");
        }

        try {
            IOlapSerializedTidyResource resource = OlapSerializedTidyResourceFactory.create(
                    OlapSerializedTidyResourceFactory.Prefix.mdx,
                    context,
                    out -> {
                        // The lenient writer and special floating-point support let NaN and
                        // infinite cell values be written, which strict JSON would reject.
                        JsonWriter w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
                        GsonBuilder gsonB = new GsonBuilder();
                        w.setStrictness(Strictness.LENIENT);
                        gsonB.serializeSpecialFloatingPointValues();
                        Gson g = gsonB.create();
                        UxTidySerializerUtils.serializeDataSet(w, g, context, false, true, result);
                        // Closing the writer flushes the BufferedWriter, and without it the tail
                        // of the JSON could be lost.
                        w.close();
                    }
            );
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                resource.write(buffer);
                // The bytes are decoded as UTF-8, the same charset the serializer wrote them with.
                String json = buffer.toString(StandardCharsets.UTF_8);
                String compacted = toCSV(json);
                return MCPToolMdxResult.ok(compacted);
            } finally {
                // The resource is released in finally, whether the CSV conversion succeeds or
                // throws.
                resource.release();
            }
        } catch (IOException ex) {
            OlapLoggers.MCP_REQUEST.error("[MCP] execute MDX IO error", ex);
            // The IO error is logged and rethrown unchecked, which is the only path here that
            // throws instead of returning an error response.
            throw new RuntimeException("unexpected IO error: " + ex.getMessage());
        }
    }

    /**
     * Produces tab-separated text despite its name. It parses the tidy JSON into
     * MCPToolFlatTidyTable, writes a header line of captions (falling back to the column name),
     * then writes rowCount rows. A column whose value list is missing or too short gives empty
     * cells. For example, columns A with values [1,2] and B with values [x], and a rowCount of 2,
     * give "A\tB\n1\tx\n2\t\n".
     */
    private static String toCSV(String result) {
        try {
            Gson gson = new GsonBuilder().create();
            MCPToolFlatTidyTable table = gson.fromJson(result, MCPToolFlatTidyTable.class);

            // A null or column-less table gives an empty string, not even a header line.
            if (table == null || table.columns == null || table.columns.isEmpty()) {
                return "";
            }

            StringBuilder sb = new StringBuilder();

            // Header
            for (int cc = 0; cc < table.columns.size(); cc++) {
                if (cc > 0) sb.append('\t');
                MCPToolFlatTidyColumn column = table.columns.get(cc);
                String header = column.caption != null ? column.caption : column.name;
                sb.append(escape(header));
            }
            sb.append('\n');

            // Rows
            for (int rr = 0; rr < table.rowCount; rr++) {
                for (int cc = 0; cc < table.columns.size(); cc++) {
                    if (cc > 0) sb.append('\t');
                    MCPToolFlatTidyColumn column = table.columns.get(cc);
                    Object value = column.values != null && rr < column.values.size() ? column.values.get(rr) : null;
                    sb.append(escape(value == null ? "" : String.valueOf(value)));
                }
                sb.append('\n');
            }

            // These footers tell the client that the row cap or the list cap cut the result short.
            if (table.tidyMaxRowCountReached) {
                sb.append("…more rows");
                sb.append('\n');
            }

            if (table.tidyMaxListCountReached) {
                sb.append("…some list values have been truncated");
                sb.append('\n');
            }

            return sb.toString();
        } catch (Throwable ex) {
            OlapLoggers.MCP_REQUEST.error("[MCP] execute MDX conversion to CSV error", ex);
            return result;
        }
    }

    /**
     * Leaves a value unchanged unless it contains a tab, CR, LF or double quote. In that case it
     * wraps the value in double quotes and doubles the inner quotes, so a"b becomes "a""b". A null
     * value gives an empty cell.
     */
    private static String escape(String value) {
        if (value == null) return "";
        boolean needsQuoting = value.indexOf('\t') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('"') >= 0;
        if (!needsQuoting) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

}
