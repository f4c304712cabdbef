/*
 * The singleton meta of the token-creation query. parseQuery passes the raw tokenTTL parameter,
 * possibly null, to the query, which does the parsing. createAction offers the query only where
 * the context has the MCP server status use case, and attaches that use case to the action.
 */
package rallemex.iccube.ux.admin.queries.runtime.mcp;

import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.action.UxActionBuilder;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.usecase.UxUseCase;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Creates an MCP token for the signed-in user; tokenTTL: its lifetime (ISO-8601, e.g. PT2H).
 */
public class UxMCPServerCreateTokenQueryMeta extends UxMCPServerQueryMeta {

    /**
     * Read as a raw string; its parsing and checking are left to UxMCPServerCreateTokenQuery.
     */
    public static final String TOKEN_TTL_PARAM = "tokenTTL";

    /**
     * The only instance, since the constructor is private.
     */
    public static final UxMCPServerCreateTokenQueryMeta MCPServerCreateToken = new UxMCPServerCreateTokenQueryMeta();

    private UxMCPServerCreateTokenQueryMeta() {
        super(UxConsoleConstants.QueryName.MCPServerCreateToken);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) {
        // A missing tokenTTL reaches the query as whatever getParameter returns for an absent
        // name.
        return new UxMCPServerCreateTokenQuery(this, params.getRequestId(), params.getParameter(TOKEN_TTL_PARAM));
    }

    /**
     * The action of the MCP server status view; null without that use case.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxUseCase useCase = context.getUseCase(UxAdminUseCaseName.MCPServerStatus);
        // A null action is dropped when lists are built with UxArrays.asList.
        if (useCase == null) {
            return null;
        }
        return new UxActionBuilder(context, MCPServerCreateToken).withUseCase(useCase).build();
    }
}
