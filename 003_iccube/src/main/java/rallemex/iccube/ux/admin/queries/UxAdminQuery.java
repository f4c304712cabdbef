package rallemex.iccube.ux.admin.queries;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A query of the administration console.
 */
public abstract class UxAdminQuery extends UxQuery {

    protected UxAdminQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    /**
     * Puts the value under the label of the key.
     */
    protected void pLv(UxQueryContext queryContext, Map<String, String> values, String key, @Nullable String value) {
        // The key is turned into its label and the value is not, so two keys with the same label
        // overwrite each other.
        values.put(queryContext.getUxBabylonService().getLabel(key), value);
    }

    /**
     * Puts the label of the value under the label of the key.
     */
    protected void pLvL(UxQueryContext queryContext, Map<String, String> values, String key, String value) {
        // Unlike pLv, the value is also a label key and is translated.
        values.put(queryContext.getUxBabylonService().getLabel(key), queryContext.getUxBabylonService().getLabel(value));
    }
}
