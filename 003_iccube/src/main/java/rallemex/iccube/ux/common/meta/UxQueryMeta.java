package rallemex.iccube.ux.common.meta;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import java.util.List;

/**
 * Describes a console query: its name, its group, who may run it, how its request is parsed and
 * the actions its reply offers.
 */
public abstract class UxQueryMeta {

    /**
     * The name the servlet looks this query up by, as the enum constant's name().
     */
    private final UxConsoleConstants.QueryName name;

    protected UxQueryMeta(UxConsoleConstants.QueryName name) {
        this.name = name;
    }

    public UxConsoleConstants.QueryName getName() {
        return name;
    }

    public abstract String[] getGroup();

    /**
     * Checked by the servlet before parsing; false answers 403 and the request is never parsed.
     */
    public abstract boolean isAuthorized(UxQueryContext context);

    /**
     * A UxQueryParserException here answers 400, its message as the text.
     */
    public abstract UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException;

    /**
     * The actions offered with the reply; none by default.
     */
    public List<UxAction> createActions(UxQueryContext context) {
        return List.of();
    }
}
