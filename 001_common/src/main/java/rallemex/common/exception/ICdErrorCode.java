package rallemex.common.exception;

/**
 * Code of an error (CdError); each module has its own enumeration of codes.
 */
public interface ICdErrorCode {

    /**
     * The stable identifier of the code, as shown to the user and used for the message look-up.
     */
    String getValue();
}
