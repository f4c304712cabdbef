package rallemex.common.exception.programming;

/**
 * An internal error: the code reached a state it should never reach.
 */
public class CdProgrammingException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from any method without being declared.
     */
    public CdProgrammingException(String message) {
        super(message);
    }

    public CdProgrammingException(String message, Throwable cause) {
        super(message, cause);
    }
}
