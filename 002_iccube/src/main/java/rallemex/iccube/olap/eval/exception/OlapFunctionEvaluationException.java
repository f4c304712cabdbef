package rallemex.iccube.olap.eval.exception;

import rallemex.common.exception.ICdErrorCode;

/**
 * An error of the evaluation of a function: the function's name comes first in the parameters.
 */
public class OlapFunctionEvaluationException extends OlapEvaluationException {

    public OlapFunctionEvaluationException(IOlapEvaluationExceptionContext context, String functionName, ICdErrorCode code) {
        // The function name is the only parameter the error code receives.
        super(context, code, functionName);
    }
}
