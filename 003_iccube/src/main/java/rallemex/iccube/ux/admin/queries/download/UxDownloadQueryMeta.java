package rallemex.iccube.ux.admin.queries.download;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.action.UxActionBuilder;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;

/**
 * The download action: the console runs the query with {@code download=true} and saves the CSV
 * attachment of the reply.
 */
public final class UxDownloadQueryMeta {

    public static final String ACTION_NAME = "download";

    /**
     * Same text as ACTION_NAME, but one names the action and the other the parameter; changing one
     * leaves the other as it is.
     */
    public static final String DOWNLOAD_PARAM = "download";

    private UxDownloadQueryMeta() {
    }

    public static UxAction createAction(UxQueryContext context, UxQueryMeta meta) {
        // Runs the meta's query with download=true, under the action name "download" rather than
        // the query's name.
        return new UxActionBuilder(context, ACTION_NAME, meta).withParam(DOWNLOAD_PARAM, "true").build();
    }
}
