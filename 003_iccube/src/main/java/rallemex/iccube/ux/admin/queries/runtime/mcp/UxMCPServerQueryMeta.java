/*
 * Base class for the MCP server query metas: it puts them in the 'mcpServer' group and adds an
 * administrator check on top of the inherited authorization, so both checks must pass.
 */
package rallemex.iccube.ux.admin.queries.runtime.mcp;

import rallemex.iccube.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;

public abstract class UxMCPServerQueryMeta extends UxRuntimeQueryMeta {

    protected UxMCPServerQueryMeta(UxConsoleConstants.QueryName name) {
        super(name);
    }

    @Override
    public String[] getGroup() {
        // Every call returns a new one-element array.
        return new String[] { "mcpServer" };
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        return super.isAuthorized(context) && context.isAdministrator();
    }
}
