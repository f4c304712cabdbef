/*
 * Answers the AI discussions admin query with a success reply holding an empty table, and tags
 * that reply with the AIDiscussions use case. Instances are built by
 * UxAIDiscussionsQueryMeta.parseQuery from the request id and the request's table options.
 */
package rallemex.iccube.ux.admin.queries.runtime.ai;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.admin.queries.UxAdminQuery;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxPayloadReply;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.common.table.UxTable;
import rallemex.iccube.ux.common.table.UxTableOptions;
import rallemex.iccube.ux.common.table.UxTableWithUseCasesReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link UxAdminQuery} to show ai server discussions
 *
 * @see UxAIDiscussionsQueryMeta
 */
public class UxAIDiscussionsQuery extends UxAdminQuery {

    /* Query part */
    @Nullable
    private final UxTableOptions tableOptions;

    /* Constructor(s) */
    protected UxAIDiscussionsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
        // The table options are marked @Nullable and stored exactly as given.
        super(meta, requestId);
        this.tableOptions = tableOptions;
    }

    /* Instance part */
    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        /* Table (always empty) */
        UxTable table = UxTable.empty();

        // No data is read from the query context, so every execution gives the same success reply
        // with an empty table.
        return UxReply.success(new UxTableWithUseCasesReplyPayload(null, table));
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        // Attaches the same AIDiscussions use case that UxAIDiscussionsQueryMeta.createAction
        // looks up.
        reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.AIDiscussions));
    }
}
