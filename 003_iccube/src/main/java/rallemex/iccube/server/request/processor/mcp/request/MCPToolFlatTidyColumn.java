/*
 * One column of MCPToolFlatTidyTable, its fields read from the JSON by name.
 */
package rallemex.iccube.server.request.processor.mcp.request;

import java.util.List;

class MCPToolFlatTidyColumn {
    String name;
    String caption;
    List<Object> values;
}
