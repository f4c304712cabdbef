/*
 * Carries the result of a failed statement: an optional exception and a message. It reports itself
 * as an error and returns the message both as its error message and as its text.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.exception.ICdException;

import org.jetbrains.annotations.Nullable;

/**
 * A statement that failed: its error (with its location in the statement, when known).
 */
public class OlapResErrorMdxStatementDataSet extends OlapResStatementDataSet {

    @Nullable
    private final ICdException exception;
    private final String message;

    /**
     * The exception may be null, for example when only a message is known; getErrorMessage and
     * toString rely on the message alone.
     */
    public OlapResErrorMdxStatementDataSet(@Nullable ICdException exception, String message) {
        this.exception = exception;
        this.message = message;
    }

    @Nullable
    public ICdException getException() {
        return exception;
    }

    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
