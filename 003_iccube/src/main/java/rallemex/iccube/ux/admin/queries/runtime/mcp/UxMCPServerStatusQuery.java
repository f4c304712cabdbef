/*
 * Builds a two-column property/value table about the MCP server and returns it either as a table
 * payload or as a CSV attachment. executeQuery picks one of three states: no MCP component, an
 * inactive configuration, or an active one. For an active one, values() reports the endpoint URL,
 * the status and the component's address. Entries are handed to pLv or pLvL together with a
 * LinkedHashMap, and the map's insertion order becomes the row order. The download flag from
 * UxMCPServerStatusQueryMeta.parseQuery picks the reply type.
 */
package rallemex.iccube.ux.admin.queries.runtime.mcp;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.mcp.MCPComponent;
import rallemex.iccube.server.mcp.MCPComponentConfiguration;
import rallemex.iccube.ux.admin.queries.UxAdminQuery;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxAttachmentReply;
import rallemex.iccube.ux.common.reply.UxPayloadReply;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.iccube.ux.common.table.UxTable;
import rallemex.iccube.ux.common.table.UxTableHeaders;
import rallemex.iccube.ux.common.table.UxTableOptions;
import rallemex.iccube.ux.common.table.UxTableRow;
import rallemex.iccube.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link UxAdminQuery} to display MCP server status
 *
 * @see UxMCPServerStatusQueryMeta
 */
public class UxMCPServerStatusQuery extends UxAdminQuery {

    /* Query part */
    @Nullable
    private final UxTableOptions tableOptions;
    /**
     * True when the request asked for a download; it switches the reply to the CSV attachment
     * 'ic3-mcp-server-status.csv'.
     */
    private final boolean download;

    /* Constructor(s) */
    protected UxMCPServerStatusQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions, boolean download) {
        super(meta, requestId);
        this.tableOptions = tableOptions;
        this.download = download;
    }

    /* Instance part */
    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        IcCubeServerApplicationContext appContext = queryContext.getApplicationContext();
        UxBabylonService babylon = queryContext.getUxBabylonService();

        /* Table options */
        UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions, UxTableOptions.create());

        /* Table headers */
        UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");

        /* Values */
        LinkedHashMap<String, String> values = new LinkedHashMap<>();

        /* Check */
        MCPComponent mcp = appContext.getMCPComponent();
        // A missing component gives status 'notEnabled', and an inactive configuration gives
        // 'notAvailable'; only an active configuration reaches values().
        if (mcp == null) {
            /* MCP is not enabled */
            pLvL(queryContext, values, "status", "notEnabled");
        }
        else {
            MCPComponentConfiguration conf = mcp.getConfiguration();
            if (conf.isActive()) {
                /* Server status */
                values(queryContext, values, mcp);
            }
            else {
                /* MCP is not available */
                pLvL(queryContext, values, "status", "notAvailable");
            }
        }

        List<UxTableRow> rows = new ArrayList<>();
        // Each map entry becomes one row, with the key in the property column and the value in the
        // value column.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            rows.add(UxTableRow.createAsPreValue(key, value));
        }

        /* Table */
        UxTable table = UxTable.create(!download ? options : null, header, rows);

        if (download) {
            /* Download attachment */
            return new UxAttachmentReply(table.asFileWrapper(queryContext), "ic3-mcp-server-status.csv");
        }
        // Without a download, the table is wrapped in a property-table payload, and attachUseCase
        // adds the MCPServerStatus use case.
        return UxReply.success(new UxPropertyTableReplyPayload(table));
    }

    /* Values */
    private void values(UxQueryContext queryContext, LinkedHashMap<String, String> values, MCPComponent service) {
        // Only the URL is read from the configuration; the address is read from the component
        // itself.
        MCPComponentConfiguration conf = service.getConfiguration();
        pLv(queryContext, values, "endpoint", conf.getUrl());
        // The status is set to 'endpointOK' without contacting the endpoint, unlike the AI status
        // query, which first pings the service.
        pLvL(queryContext, values, "status", "endpointOK");
        pLv(queryContext, values, "address", service.getAddress());
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        // The use case looked up here is MCPServerStatus, the same one
        // UxMCPServerStatusQueryMeta.createAction checks for.
        reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.MCPServerStatus));
    }
}
