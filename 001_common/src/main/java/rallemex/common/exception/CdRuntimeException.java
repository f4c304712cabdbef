/*
 * A runtime exception that carries either a CdError or a plain message. When it has an error, its
 * message is built from that error.
 */
package rallemex.common.exception;

import org.jetbrains.annotations.Nullable;

public class CdRuntimeException extends RuntimeException implements ICdException {

    @Nullable
    private final CdError error;

    public CdRuntimeException(String message) {
        super(message);
        this.error = null;
    }

    public CdRuntimeException(@Nullable Throwable cause, CdError error) {
        super(cause);
        this.error = error;
    }

    @Override
    @Nullable
    public CdError getError() {
        return error;
    }

    /**
     * True when this exception or one of its causes carries an error of this code.
     */
    public boolean isCausedBy(ICdErrorCode code) {
        // Walks the cause chain from this exception and checks every ICdException on it, not only
        // instances of this class. Codes are compared by identity, which matches enum constants.
        for (Throwable ex = this; ex != null; ex = ex.getCause()) {
            if (ex instanceof ICdException cdEx && cdEx.getError() != null && cdEx.getError().getCode() == code) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getMessage() {
        // No babylon service is given here, so the message is the code and its parameters, not a
        // localized text.
        return error != null ? error.asMessage(null) : super.getMessage();
    }
}
