/*
 * Base class for the AI server query metas: it puts them in the 'aiServer' group and adds an
 * administrator check on top of the inherited authorization, so both checks must pass.
 */
package rallemex.iccube.ux.admin.queries.runtime.ai;

import rallemex.iccube.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;

public abstract class UxAIServerQueryMeta extends UxRuntimeQueryMeta {

    protected UxAIServerQueryMeta(UxConsoleConstants.QueryName name) {
        super(name);
    }

    @Override
    public String[] getGroup() {
        // Every call returns a new one-element array.
        return new String[] { "aiServer" };
    }

    @Override
    public boolean isAuthorized(UxQueryContext context) {
        return super.isAuthorized(context) && context.isAdministrator();
    }
}
