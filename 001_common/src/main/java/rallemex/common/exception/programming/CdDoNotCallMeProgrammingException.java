package rallemex.common.exception.programming;

/**
 * Thrown by a method that must not be called on this implementation.
 */
public class CdDoNotCallMeProgrammingException extends CdProgrammingException {

    public CdDoNotCallMeProgrammingException() {
        // The message is fixed; the stack trace shows which method was called.
        super("internal error: this method must not be called");
    }
}
