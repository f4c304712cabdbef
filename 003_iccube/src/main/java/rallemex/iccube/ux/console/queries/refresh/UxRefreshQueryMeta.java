package rallemex.iccube.ux.console.queries.refresh;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.action.UxActionBuilder;
import rallemex.iccube.ux.common.query.UxQueryContext;

/**
 * The refresh action: the console runs the query of the reply again, with its parameters.
 */
public final class UxRefreshQueryMeta {

    public static final String ACTION_NAME = "refresh";

    private UxRefreshQueryMeta() {
    }

    /**
     * A new action for each call, built from the context of the reply it goes with.
     */
    public static UxAction createAction(UxQueryContext context) {
        return new UxActionBuilder(context, ACTION_NAME, null).build();
    }
}
