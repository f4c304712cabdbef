package rallemex.iccube.configuration;

import rallemex.common.exception.ICdException;
import rallemex.iccube.exception.OlapError;

import java.io.Serializable;

/**
 * An invalid configuration: its error gives the code and the configuration elements at fault, e.g.
 * "COMPONENT_IS_MISSING [url]".
 */
public class OlapConfigurationException extends Exception implements ICdException {

    private static final long serialVersionUID = 2583361540375044907L;

    private final OlapError error;

    public OlapConfigurationException(OlapConfigurationErrorCode code, Serializable... params) {
        // The parameters fill the message in code order, e.g. the element name for
        // COMPONENT_IS_MISSING.
        this.error = new OlapError(code, params);
    }

    @Override
    public OlapError getError() {
        return error;
    }

    @Override
    public String getMessage() {
        // The message is built from the error with no locale (null).
        return error.asMessage(null);
    }
}
