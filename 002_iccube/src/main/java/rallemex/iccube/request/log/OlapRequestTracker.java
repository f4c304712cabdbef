package rallemex.iccube.request.log;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Logs when the processing of a request starts and ends, with its duration; a request the logs
 * should not show (OlapLoggers.isDebugEnabled) is tracked all the same but not logged.
 */
public abstract class OlapRequestTracker {

    // requestId -> start (System.nanoTime)
    //
    private static final Map<OlapRequestId, Long> STARTED = new ConcurrentHashMap<>();

    public static void onRequestProcessStarted(String sessionId, OlapRequestInfo requestInfo, @Nullable String trackingInfo) {
        // Recorded before the level check, so a later done can find the start even if debug is
        // turned on in between.
        STARTED.put(requestInfo.getRequestId(), System.nanoTime());
        if (OlapLoggers.REQUEST.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapLoggers.REQUEST.debug("[R] [session:%s] [%s] started %s".formatted(sessionId, requestInfo, trackingInfo != null ? trackingInfo : ""));
        }
    }

    public static void onRequestProcessDone(OlapRequestInfo requestInfo) {
        // Removed whether logged or not, so finished requests never stay in the map; a done with
        // no start, or a second done, gets null and shows "?".
        Long started = STARTED.remove(requestInfo.getRequestId());
        if (OlapLoggers.REQUEST.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            // Nanoseconds become whole milliseconds, truncated: 2_999_999 ns shows as "2 ms".
            String duration = started != null ? ((System.nanoTime() - started) / 1_000_000) + " ms" : "?";
            OlapLoggers.REQUEST.debug("[R] [%s] done (%s)".formatted(requestInfo, duration));
        }
    }
}
