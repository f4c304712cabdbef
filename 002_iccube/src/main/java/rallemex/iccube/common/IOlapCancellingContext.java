package rallemex.iccube.common;

/**
 * A context whose work may be cancelled (e.g. the request it runs for).
 */
public interface IOlapCancellingContext {

    /**
     * Long work polls this to stop early. assertNotCancelling is the form that throws.
     */
    boolean isCancelling();

    /**
     * @throws rallemex.iccube.request.OlapServerCancelledRequestException when cancelling
     */
    void assertNotCancelling(String message);
}
