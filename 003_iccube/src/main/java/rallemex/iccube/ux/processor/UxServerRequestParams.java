/*
 * Wraps the servlet request's parameter map, with the request id, and turns raw values into typed
 * ones for query parsing. A bad value raises UxQueryParserException, which the servlet answers
 * with 400; an absent value gives null or false.
 */
package rallemex.iccube.ux.processor;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.common.table.UxTableOptions;
import rallemex.iccube.ux.console.UxConsoleConstants;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The parameters of a console request (as the servlet request gives them) and its request id.
 */
public class UxServerRequestParams {

    private final OlapRequestId requestId;

    private final Map<String, String[]> parameters;

    public UxServerRequestParams(OlapRequestId requestId, Map<String, String[]> parameters) {
        this.requestId = requestId;
        this.parameters = parameters;
    }

    public OlapRequestId getRequestId() {
        return requestId;
    }

    /**
     * The first value of the parameter, null when absent.
     */
    @Nullable
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // A parameter present with no values counts as absent, and values after the first are
        // ignored.
        return values != null && values.length > 0 ? values[0] : null;
    }

    /**
     * False when absent or blank; otherwise "true" or "false" (any case).
     */
    public boolean getBooleanParameter(String name) throws UxQueryParserException {
        String value = getParameter(name);
        if (value == null || value.isBlank()) {
            return false;
        }
        // The value is trimmed, so " TRUE " gives true, while "yes" or "1" raise an error naming
        // the parameter.
        if ("true".equalsIgnoreCase(value.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return false;
        }
        throw new UxQueryParserException("parameter '" + name + "' : boolean expected, got '" + value + "'");
    }

    /**
     * The table options given as JSON (e.g. {"offset":0,"pageSize":20,"sortColumn":"property"}),
     * null when absent.
     */
    @Nullable
    public UxTableOptions getTableOptions() throws UxQueryParserException {
        String json = getParameter(UxConsoleConstants.TABLE_OPTIONS_PARAM);
        if (json == null || json.isBlank()) {
            return null;
        }
        UxTableOptions options;
        try {
            // A field missing from the JSON stays null, so extendWithMissings can later fill it
            // from the defaults.
            options = new Gson().fromJson(json, UxTableOptions.class);
        } catch (JsonParseException ex) {
            throw new UxQueryParserException("parameter '" + UxConsoleConstants.TABLE_OPTIONS_PARAM + "' : " + ex.getMessage());
        }
        // Gson gives null for the JSON text null, which is treated like an absent parameter.
        if (options == null) {
            return null;
        }
        // Only offset and page size are checked here; a sort column that names no column passes,
        // and the table then keeps its order.
        String error = options.validate();
        if (error != null) {
            throw new UxQueryParserException("parameter '" + UxConsoleConstants.TABLE_OPTIONS_PARAM + "' : " + error);
        }
        return options;
    }
}
