/*
 * Passes an error code and its message parameters to CdError unchanged, adding no state of its
 * own.
 */
package rallemex.iccube.exception;

import rallemex.common.exception.CdError;
import rallemex.common.exception.ICdErrorCode;

import java.io.Serializable;

/**
 * An error of the OLAP engine.
 */
public class OlapError extends CdError {

    public OlapError(ICdErrorCode code, Serializable... params) {
        super(code, params);
    }
}
