package rallemex.iccube.server.request.processor.mcp.request;

import java.util.List;

/**
 * The flat tidy JSON of a result (UxTidySerializerUtils), as MCPToolExecuteMdxQuery.toCSV reads it.
 */
class MCPToolFlatTidyTable {
    List<MCPToolFlatTidyColumn> columns;
    int rowCount;
    /**
     * Set when a tidy limit was reached, so the table may not hold the whole result.
     */
    boolean tidyMaxRowCountReached;
    boolean tidyMaxListCountReached;
}
