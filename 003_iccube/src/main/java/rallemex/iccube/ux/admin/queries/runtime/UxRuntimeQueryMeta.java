package rallemex.iccube.ux.admin.queries.runtime;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;

/**
 * A query on the running server (its components and their state).
 */
public abstract class UxRuntimeQueryMeta extends UxQueryMeta {

    protected UxRuntimeQueryMeta(UxConsoleConstants.QueryName name) {
        super(name);
    }

    /**
     * The runtime is shown to signed-in users only, never to the anonymous one.
     */
    @Override
    public boolean isAuthorized(UxQueryContext context) {
        // Any signed-in user passes; no role is checked here.
        return !context.isAnonymous();
    }
}
