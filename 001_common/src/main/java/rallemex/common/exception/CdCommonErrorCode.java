package rallemex.common.exception;

public enum CdCommonErrorCode implements ICdErrorCode {

    TOKEN_ERROR,

    /**
     * Parameter: the message of the underlying error.
     */
    TOKEN_ERROR_EX,
    ;

    /**
     * The constant name is the message look-up key, so renaming a constant changes which message
     * it gets.
     */
    @Override
    public String getValue() {
        return name();
    }
}
