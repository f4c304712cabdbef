/*
 * Builds a two-column property/value table about the AI server and returns it either as a table
 * payload or as a CSV attachment. executeQuery picks one of three states: no AI component, a
 * component whose configuration is inactive, or an active one. In the active case, values()
 * reports the endpoint URL, the server, and the outcome of pinging the service. Entries are handed
 * to pLv or pLvL together with a LinkedHashMap, and the map's insertion order becomes the row
 * order. The download flag, set by UxAIServerStatusQueryMeta.parseQuery, decides which kind of
 * reply is returned.
 */
package rallemex.iccube.ux.admin.queries.runtime.ai;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.server.ai.AIComponent;
import rallemex.iccube.server.ai.AIComponentConfiguration;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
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
 * A {@link UxAdminQuery} to display ai server status
 *
 * @see UxAIServerStatusQueryMeta
 */
public class UxAIServerStatusQuery extends UxAdminQuery {

    /* Query part */
    @Nullable
    private final UxTableOptions tableOptions;
    /**
     * True when the request asked for a download; it switches the reply from a table payload to
     * the CSV attachment 'ic3-ai-server-status.csv'.
     */
    private final boolean download;

    /* Constructor(s) */
    protected UxAIServerStatusQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions, boolean download) {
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
        AIComponent ai = appContext.getAIComponent();
        // A missing component gives status 'notEnabled', and an inactive configuration gives
        // 'notAvailable'. Only an active configuration reaches values() and therefore the ping.
        if (ai == null) {
            /* AI is not enabled */
            pLvL(queryContext, values, "status", "notEnabled");
        }
        else {
            AIComponentConfiguration conf = ai.getConfiguration();
            if (conf.isActive()) {
                /* Server status */
                values(queryContext, values, ai);
            }
            else {
                /* AI is not available */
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
            return new UxAttachmentReply(table.asFileWrapper(queryContext), "ic3-ai-server-status.csv");
        }
        // Without a download, the table is wrapped in a property-table payload, and attachUseCase
        // adds the AIServerStatus use case.
        return UxReply.success(new UxPropertyTableReplyPayload(table));
    }

    /* Values */
    private void values(UxQueryContext queryContext, LinkedHashMap<String, String> values, AIComponent service) {
        AIComponentConfiguration conf = service.getConfiguration();
        pLv(queryContext, values, "endpoint", conf.getUrl());
        pLv(queryContext, values, "server", conf.getServer());
        Map<String, Object> attrs = service.ping();
        pLvL(queryContext, values, "status", attrs != null ? "endpointOK" : "endpointKO");
        if (attrs != null) {
            Object v = attrs.get("version");
            // The pattern-matching instanceof is false for null, so a missing "version" key is
            // skipped without any error.
            if (v instanceof String version) {
                pLvL(queryContext, values, "version", version);
            }
            Object d = attrs.get("buildDate");
            if (d instanceof String buildDate) {
                pLvL(queryContext, values, "buildDate", buildDate);
            }
        }
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        // The use case looked up here is AIServerStatus, the same one
        // UxAIServerStatusQueryMeta.createAction checks for.
        reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.AIServerStatus));
    }
}
