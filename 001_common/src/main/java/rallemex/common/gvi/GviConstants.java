package rallemex.common.gvi;

/**
 * Names shared by the GVI requests of the clients and the server.
 */
public final class GviConstants {

    private GviConstants() {
    }

    /**
     * Request parameters: when the request was sent (ms), the window and widget it comes from, the
     * scope of its auto-cancellation and the flag that disables it.
     */
    public enum Param {
        /**
         * The names are used as they stand, so renaming a constant changes a name that clients and
         * the server share.
         */
        timestamp,
        windowUId,
        widgetUId,
        requestScope,
        noAutoCancel,
    }
}
