/*
 * Passes a GviErrorCode and its parameters to CdError, and narrows getCode so callers get a
 * GviErrorCode without casting.
 */
package rallemex.iccube.server.gvi.request.common.errors;

import rallemex.common.exception.CdError;

import java.io.Serializable;

/**
 * An error of a GVI request.
 */
public class GviError extends CdError {

    public GviError(GviErrorCode code, Serializable... params) {
        super(code, params);
    }

    @Override
    public GviErrorCode getCode() {
        return (GviErrorCode) super.getCode();
    }
}
