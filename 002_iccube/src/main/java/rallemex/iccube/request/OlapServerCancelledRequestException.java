package rallemex.iccube.request;

import rallemex.iccube.exception.OlapException;

/**
 * The request was cancelled (or its thread interrupted) while it was running.
 */
public class OlapServerCancelledRequestException extends OlapException {

    /**
     * Only a message is kept, with no cause.
     */
    public OlapServerCancelledRequestException(String message) {
        super(message);
    }
}
