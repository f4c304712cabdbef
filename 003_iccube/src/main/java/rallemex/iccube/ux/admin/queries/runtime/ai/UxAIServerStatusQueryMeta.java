/*
 * Describes the AI server status query through one shared instance. parseQuery reads the table
 * options and the download flag from the request and builds a UxAIServerStatusQuery. createActions
 * offers refresh and download for the page, and createAction builds an action that leads here only
 * when the context holds the AIServerStatus use case. Grouping and the administrator check are
 * inherited from UxAIServerQueryMeta.
 */
package rallemex.iccube.ux.admin.queries.runtime.ai;

import rallemex.iccube.ux.admin.queries.download.UxDownloadQueryMeta;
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

public class UxAIServerStatusQueryMeta extends UxAIServerQueryMeta {

    /**
     * This is the only instance, because the constructor is private; it is also passed to the
     * download action as the query to download.
     */
    public static final UxAIServerStatusQueryMeta AIServerStatus = new UxAIServerStatusQueryMeta();

    private UxAIServerStatusQueryMeta() {
        super(UxConsoleConstants.QueryName.AIServerStatus);
    }

    /* Parse the query */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        /* Parameters */
        UxTableOptions tableOptions = params.getTableOptions();
        // The download flag is read under the shared download parameter name; when it is true, the
        // query returns a CSV attachment instead of a table.
        boolean download = params.getBooleanParameter(UxDownloadQueryMeta.DOWNLOAD_PARAM);

        return new UxAIServerStatusQuery(this, params.getRequestId(), tableOptions, download);
    }

    /* Query actions */
    @Override
    public List<UxAction> createActions(UxQueryContext context) {
        // Offers two actions in order: refresh, then a download action built for AIServerStatus.
        return UxArrays.asList(
                UxRefreshQueryMeta.createAction(context),
                UxDownloadQueryMeta.createAction(context, AIServerStatus)
        );
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxUseCase useCase = context.getUseCase(UxAdminUseCaseName.AIServerStatus);
        // Returns null instead of an action when the context lacks the AIServerStatus use case.
        if (useCase == null) {
            return null;
        }
        return new UxActionBuilder(context, AIServerStatus).withUseCase(useCase).build();
    }
}
