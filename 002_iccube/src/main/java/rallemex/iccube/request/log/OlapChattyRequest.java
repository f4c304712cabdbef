package rallemex.iccube.request.log;

/**
 * Requests sent so often that their debug logs would drown the others: each kind may have a logger
 * of its own that decides whether they are logged (see OlapLoggers.isDebugEnabled).
 */
public enum OlapChattyRequest {

    /**
     * The periodic load of the monitoring schema, logged through OlapLoggers.MONITORING_LOAD.
     */
    loadMonitoringSchema,
}
