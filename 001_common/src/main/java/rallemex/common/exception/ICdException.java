package rallemex.common.exception;

import org.jetbrains.annotations.Nullable;

/**
 * An exception that may carry a CdError.
 */
public interface ICdException {

    /**
     * Null when the exception carries only a plain message, so callers check before reading the
     * code.
     */
    @Nullable
    CdError getError();
}
