/*
 * Schedules a cancel for each request that has a positive timeout, and drops it when the request
 * is removed first. The pending map decides which side wins through remove: removing the client's
 * entry before the timer runs stops the cancel, and the timer callback acts only when it removes
 * the entry itself.
 */
package rallemex.iccube.cluster.master.request;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.request.IcCubeRequest;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Cancels, through the cancelling manager, a request still active past its timeout (counted from
 * its registration). Requests without a timeout are not kept. The timer runs on one daemon thread.
 */
public class M_TimeoutRequestManager {

	private final M_CancellingRequestManager cancellingManager;

	private final ScheduledThreadPoolExecutor timer;

	// clientUUID -> pending timeout
	//
	private final Map<String, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<>();

	public M_TimeoutRequestManager(M_CancellingRequestManager cancellingManager) {
		this.cancellingManager = cancellingManager;
		// Runs on a single daemon thread, so a pending timeout never keeps the JVM alive.
		this.timer = new ScheduledThreadPoolExecutor(1, task -> {
			Thread thread = new Thread(task, "icCube-request-timeout");
			thread.setDaemon(true);
			return thread;
		});
		// Cancelled timeouts leave the executor's queue at once instead of staying until their
		// delay ends.
		this.timer.setRemoveOnCancelPolicy(true);
	}

	public void addRequest(IcCubeRequest request) {
		Duration timeout = request.getTimeout();
		if (timeout == null || timeout.isNegative() || timeout.isZero()) {
			return;
		}
		String clientUUID = request.getClientUUID();
		ScheduledFuture<?> future = timer.schedule(() -> onTimeout(clientUUID, timeout), timeout.toMillis(), TimeUnit.MILLISECONDS);
		// Registering the same client UUID again replaces its pending timeout and cancels the
		// older one, so the most recent registration sets the deadline.
		ScheduledFuture<?> previous = timeouts.put(clientUUID, future);
		if (previous != null) {
			previous.cancel(false);
		}
	}

	public void removeRequest(String clientUUID) {
		ScheduledFuture<?> future = timeouts.remove(clientUUID);
		if (future != null) {
			future.cancel(false);
		}
	}

	public boolean hasRequests() {
		return !timeouts.isEmpty();
	}

	private void onTimeout(String clientUUID, Duration timeout) {
		// Null means the request was removed before this timeout ran, so no cancel is sent.
		if (timeouts.remove(clientUUID) == null) {
			return;
		}
		OlapLoggers.REQUEST_TIMEOUT_MANAGER.info("[timeout] request past its timeout (" + timeout.toMillis() + " ms) [clientUUID:" + clientUUID + "]");
		cancellingManager.cancelRequest(clientUUID, true);
	}
}
