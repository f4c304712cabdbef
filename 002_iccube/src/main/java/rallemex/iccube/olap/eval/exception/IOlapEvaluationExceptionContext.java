package rallemex.iccube.olap.eval.exception;

import rallemex.common.exception.CdErrorLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Where the errors of an evaluation are located.
 */
public interface IOlapEvaluationExceptionContext {

    /**
     * Null when the error has no place to point to.
     */
    @Nullable
    CdErrorLocation getErrorLocation();
}
