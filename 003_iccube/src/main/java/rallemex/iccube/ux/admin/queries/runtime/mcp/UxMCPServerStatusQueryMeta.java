/*
 * Describes the MCP server status query through one shared instance. parseQuery reads the table
 * options and the download flag and builds a UxMCPServerStatusQuery. createActions adds token
 * creation to refresh and download, and createAction builds an action that leads here only when
 * the context holds the MCPServerStatus use case. The 'mcpServer' group and the administrator
 * check come from UxMCPServerQueryMeta.
 */
package rallemex.iccube.ux.admin.queries.runtime.mcp;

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

public class UxMCPServerStatusQueryMeta extends UxMCPServerQueryMeta {

    /**
     * This is the only instance, because the constructor is private; it is also passed to the
     * download action as the query to download.
     */
    public static final UxMCPServerStatusQueryMeta MCPServerStatus = new UxMCPServerStatusQueryMeta();

    private UxMCPServerStatusQueryMeta() {
        super(UxConsoleConstants.QueryName.MCPServerStatus);
    }

    /* Parse the query */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        /* Parameters */
        UxTableOptions tableOptions = params.getTableOptions();
        // The download flag is read under the shared download parameter name; when it is true, the
        // query returns a CSV attachment instead of a table.
        boolean download = params.getBooleanParameter(UxDownloadQueryMeta.DOWNLOAD_PARAM);

        return new UxMCPServerStatusQuery(this, params.getRequestId(), tableOptions, download);
    }

    /* Query actions */
    @Override
    public List<UxAction> createActions(UxQueryContext context) {
        // Offers three actions in order: refresh, token creation through
        // UxMCPServerCreateTokenQueryMeta, and a download action built for MCPServerStatus.
        return UxArrays.asList(
                UxRefreshQueryMeta.createAction(context),
                UxMCPServerCreateTokenQueryMeta.createAction(context),
                UxDownloadQueryMeta.createAction(context, MCPServerStatus)
        );
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxUseCase useCase = context.getUseCase(UxAdminUseCaseName.MCPServerStatus);
        // Returns null instead of an action when the context lacks the MCPServerStatus use case,
        // so callers must accept a null result.
        if (useCase == null) {
            return null;
        }
        return new UxActionBuilder(context, MCPServerStatus).withUseCase(useCase).build();
    }
}
