/*
 * Builds an OlapException for an MDX evaluation error from an error code and its parameters. It
 * attaches a source location that comes either from a context or directly from the caller.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.common.exception.CdErrorLocation;
import rallemex.common.exception.ICdErrorCode;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * An error of the evaluation of an MDX statement, located where the context says.
 */
public class OlapEvaluationException extends OlapException {

    public OlapEvaluationException(IOlapEvaluationExceptionContext context, ICdErrorCode code, Serializable... params) {
        // Asks the context for its location once, at construction. A null location is passed on as
        // it is.
        this(context.getErrorLocation(), code, params);
    }

    public OlapEvaluationException(@Nullable CdErrorLocation location, ICdErrorCode code, Serializable... params) {
        // Passes null as the first OlapException argument. The OlapError carries the code, the
        // parameters and the location.
        super(null, (OlapError) new OlapError(code, params).setLocation(location));
    }
}
