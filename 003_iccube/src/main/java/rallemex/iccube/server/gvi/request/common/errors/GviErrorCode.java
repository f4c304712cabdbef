package rallemex.iccube.server.gvi.request.common.errors;

import rallemex.common.exception.ICdErrorCode;

/**
 * Error codes of the GVI requests (the requests of the dashboards and the AI chat).
 */
public enum GviErrorCode implements ICdErrorCode {

    /**
     * Parameter: the name of the schema.
     */
    MISSING_SCHEMA,
    ;

    @Override
    public String getValue() {
        // The value is the constant's name, e.g. "MISSING_SCHEMA", so renaming a constant changes
        // its value.
        return name();
    }
}
