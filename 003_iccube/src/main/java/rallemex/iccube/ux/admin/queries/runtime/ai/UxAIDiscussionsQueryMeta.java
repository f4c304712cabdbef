/*
 * Describes the AI discussions query through one shared instance. It parses requests into
 * UxAIDiscussionsQuery objects, offers a refresh action for the page, and builds an action that
 * leads to this query only when the context exposes the AIDiscussions use case. The 'aiServer'
 * group and the administrator-only authorization come from UxAIServerQueryMeta.
 */
package rallemex.iccube.ux.admin.queries.runtime.ai;

import rallemex.iccube.ux.admin.queries.utils.UxArrays;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.action.UxActionBuilder;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.common.table.UxTableOptions;
import rallemex.iccube.ux.common.usecase.UxUseCase;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.console.queries.refresh.UxRefreshQueryMeta;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxAIDiscussionsQueryMeta extends UxAIServerQueryMeta {

    /**
     * This is the only instance, because the constructor is private; parseQuery and createAction
     * both pass it on as the query meta.
     */
    public static final UxAIDiscussionsQueryMeta AIDiscussions = new UxAIDiscussionsQueryMeta();

    private UxAIDiscussionsQueryMeta() {
        super(UxConsoleConstants.QueryName.AIDiscussions);
    }

    /* Query actions */
    @Override
    public List<UxAction> createActions(UxQueryContext context) {
        // Only a refresh action is offered; unlike the AI server status query, there is no
        // download action.
        return UxArrays.asList(
                UxRefreshQueryMeta.createAction(context)
        );
    }

    /* Parse the query */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        /* Parameters */
        UxTableOptions tableOptions = params.getTableOptions();
        // The table options, which may be null, are forwarded unchanged together with the request
        // id.
        return new UxAIDiscussionsQuery(this, params.getRequestId(), tableOptions);
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxUseCase useCase = context.getUseCase(UxAdminUseCaseName.AIDiscussions);
        // Returns null instead of an action when the context has no AIDiscussions use case, so
        // callers must accept a null result.
        if (useCase == null) {
            return null;
        }
        return new UxActionBuilder(context, AIDiscussions).withUseCase(useCase).build();
    }
}
