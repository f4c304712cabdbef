package rallemex.iccube.request.status;

import rallemex.common.exception.CdError;
import rallemex.iccube.cluster.master.request.M_CancellingRequestManager;
import rallemex.iccube.cluster.master.request.M_TimeoutRequestManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.status.IcCubeActiveRequestManager.GviInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Every request the server processes goes through here: received, processing started, completed.
 * Active requests are kept in an IcCubeActiveRequestManager (access serialized here); a request is
 * cancelled by its client UUID, by its timeout, or, when it carries the GVI parameters, by a newer
 * request of the same window and widget. Jobs are cancelled outside the lock.
 */
public class IcCubeRequestStatusManager {

	private final M_CancellingRequestManager cancellingManager;

	private final IcCubeActiveRequestManager activeRequests;

	/**
	 * @param sessionLess GVI requests of a window are looked up across all sessions
	 */
	public IcCubeRequestStatusManager(boolean sessionLess) {
		this.cancellingManager = new M_CancellingRequestManager();
		// The timeout manager shares the cancelling manager, so a timeout cancel takes the same
		// route as a cancel by client UUID.
		this.activeRequests = new IcCubeActiveRequestManager(sessionLess, cancellingManager, new M_TimeoutRequestManager(cancellingManager));
	}

	/**
	 * Registers the request; a client UUID already active is refused (RuntimeException). A request
	 * with the GVI parameters and a widget cancels the older requests of its window and widget
	 * (same scope, unless they are flagged noAutoCancel).
	 *
	 * @param job stops the work behind the request when it is cancelled
	 */
	public void onRequestReceived(String sessionId, String userName, @Nullable OlapTenant userTenant, IcCubeRequest request, @Nullable IcCubeCancellable job) {
		// Filled under the lock and cancelled after it: status.cancel reaches the jobs, which must
		// not run while this manager is locked.
		List<IcCubeRequestStatus> older = null;
		synchronized (this) {
			// Registered first: a refused duplicate UUID throws before any older request is looked
			// up or cancelled. No printing job is passed here.
			activeRequests.addRequest(sessionId, userName, userTenant, request, null, job);
			GviInfo gviInfo = GviInfo.setup(sessionId, request);
			// A GVI request without a widget uid never auto-cancels anything.
			if (gviInfo != null && gviInfo.getWidgetUid() != null) {
				// The new request's own UUID is passed so that it is left out of the list.
				older = activeRequests.getAutoCancelGviRequests(request.getClientUUID(), sessionId, gviInfo.getTimestamp(), gviInfo.getWindowUid(), gviInfo.getRequestScope(), gviInfo.getWidgetUid());
			}
		}
		if (OlapLoggers.REQUESTS.isDebugEnabled()) {
			OlapLoggers.REQUESTS.debug("[request] [session:%s] received %s".formatted(sessionId, request));
		}
		if (older != null) {
			for (IcCubeRequestStatus status : older) {
				// Logged at info for each request cancelled.
				OlapLoggers.REQUESTS.info("[request] auto-cancel %s by newer %s".formatted(status.getRequestUUID(), request.getClientUUID()));
				status.cancel();
			}
		}
	}

	public void onRequestProcessingStarted(IcCubeRequest request) {
		IcCubeRequestStatus status;
		synchronized (this) {
			// Only the lookup needs the lock, because the state is volatile. An unknown or already
			// removed UUID gives null, and nothing happens.
			status = activeRequests.getRequest(request.getClientUUID());
		}
		if (status != null) {
			status.onProcessingStarted();
		}
	}

	/**
	 * Removes the request from the active ones.
	 *
	 * @param error what made the processing fail, if it failed
	 */
	public void onRequestProcessingCompleted(String sessionId, IcCubeRequest request, @Nullable Throwable error) {
		// Built once and used both for the removal and for the debug filter.
		OlapRequestInfo requestInfo = new OlapRequestInfo(request.getRequestId(), request.isChattyRequest(), request.getVerbosity());
		synchronized (this) {
			activeRequests.removeRequest(requestInfo, sessionId, request.getClientUUID());
		}
		if (error != null) {
			// A failure is logged at info whatever the request's verbosity or chattiness; only a
			// success is filtered.
			OlapLoggers.REQUESTS.info("[request] [session:%s] %s failed".formatted(sessionId, request), error);
		} else if (OlapLoggers.REQUESTS.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
			OlapLoggers.REQUESTS.debug("[request] [session:%s] %s completed%s".formatted(sessionId, request, request.isCancelled() ? " (cancelled)" : ""));
		}
	}

	/**
	 * False when no active request has this client UUID or it was already cancelled.
	 */
	public boolean cancelRequest(String clientUUID) {
		return cancellingManager.cancelRequest(clientUUID, false);
	}

	/**
	 * Returns how many requests this call cancelled.
	 */
	public int cancelAllRequests() {
		List<IcCubeRequestStatus> all = new ArrayList<>();
		synchronized (this) {
			// The callback only collects; cancelling inside it would run the jobs under the lock.
			activeRequests.cancelAllRequests((clientUUID, status) -> all.add(status));
		}
		int count = 0;
		for (IcCubeRequestStatus status : all) {
			// Counts only the requests this call cancelled; one already cancelled or already gone
			// returns false.
			if (status.cancel()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A copy of the active requests' statuses.
	 */
	public synchronized List<IcCubeRequestStatus> getRequests() {
		// A copy, so callers iterate without holding the lock.
		return new ArrayList<>(activeRequests.status());
	}

	@Nullable
	public synchronized IcCubeRequestStatus getRequest(String clientUUID) {
		return activeRequests.getRequest(clientUUID);
	}

	public synchronized boolean hasRequestWithTimeout() {
		return activeRequests.hasRequestWithTimeout();
	}

	/**
	 * Requests being processed on schema, clientUUID's aside.
	 */
	public synchronized int busyRequestCount(String schema, String clientUUID) {
		return activeRequests.busyRequestCount(schema, clientUUID);
	}

	/**
	 * The older GVI requests of the window (and widget, when given) in the scope, cancelUUID's
	 * aside; null when none.
	 */
	@Nullable
	public synchronized List<IcCubeRequestStatus> getGviRequests(String cancelUUID, String sessionUUID, long timestamp, String windowUid, @Nullable String requestScope, @Nullable String widgetUid) {
		return activeRequests.getGviRequests(cancelUUID, sessionUUID, timestamp, windowUid, requestScope, widgetUid);
	}

	public synchronized List<CdError> getErrorsForSchemaDefFactory(File schemaFactory) {
		return activeRequests.getErrorsForSchemaDefFactory(schemaFactory);
	}
}
