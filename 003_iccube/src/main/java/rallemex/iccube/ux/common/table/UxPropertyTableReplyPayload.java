/*
 * Wraps a table as a payload whose JSON carries the constant kind "propertyTable", which sets it
 * apart from other payloads.
 */
package rallemex.iccube.ux.common.table;

import rallemex.iccube.ux.common.reply.UxReplyPayload;

/**
 * A table of property / value rows.
 */
public class UxPropertyTableReplyPayload implements UxReplyPayload {

    private final String kind = "propertyTable";

    private final UxTable table;

    public UxPropertyTableReplyPayload(UxTable table) {
        this.table = table;
    }

    public UxTable getTable() {
        return table;
    }
}
