/*
 * Tracks the requests that are currently active, keyed by client UUID, and keeps the cancel and
 * timeout managers in step with that map. addRequest registers a request with both managers and
 * wraps it in an IcCubeRequestStatus that starts in RECEIVED. When the request carries GVI
 * timestamp and window properties, addRequest also indexes it by session and then by window. The
 * GVI queries pick requests in a window that are strictly older than a given timestamp and that
 * match the scope and widget; they return null rather than an empty list when nothing matches.
 * removeRequest has to get the same sessionUUID that addRequest used, or the GVI index entry is
 * not found. All state is in plain HashMaps, and this class does no locking itself.
 */
package rallemex.iccube.request.status;

import rallemex.common.exception.CdError;
import rallemex.common.gvi.GviConstants;
import rallemex.iccube.cluster.master.request.M_CancellingRequestManager;
import rallemex.iccube.cluster.master.request.M_TimeoutRequestManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.request.IcCubeRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

public class IcCubeActiveRequestManager {

	/**
	 * When true, window lookups ignore the caller's session and merge the matching window lists
	 * from every session.
	 */
	private final boolean sessionLess;

	/**
	 * Each added request is registered here and unregistered in removeRequest; the same instance
	 * is also handed to each IcCubeRequestStatus.
	 */
	private final M_CancellingRequestManager cancelRequestManager;
	/**
	 * Filled and emptied alongside the cancel manager; hasRequestWithTimeout only asks it whether
	 * it holds any request.
	 */
	private final M_TimeoutRequestManager timeoutRequestManager;
	
	// clientUUID -> request
	//
	private final Map<String, IcCubeRequestStatus> allRequestsByClientUUID = new HashMap<>();

	// gvi
	//
	// sessionUUID -> (windowUid -> requests)
	//
	private final Map<String, Map<String, List<GviInfo>>> gviRequests = new HashMap<>();

	public IcCubeActiveRequestManager(boolean sessionLess, M_CancellingRequestManager cancelRequestManager, M_TimeoutRequestManager timeoutRequestManager) {
		this.sessionLess = sessionLess;
		this.cancelRequestManager = cancelRequestManager;
		this.timeoutRequestManager = timeoutRequestManager;
	}

	public boolean hasRequestWithTimeout() {
		return timeoutRequestManager.hasRequests();
	}

	/**
	 * A null excludeUUID returns the map size directly; otherwise statuses whose request UUID
	 * equals excludeUUID are skipped, so 3 entries with one match give 2.
	 */
	public int size(@Nullable String excludeUUID) {
		if (excludeUUID == null) {
			return allRequestsByClientUUID.size();
		}
		int count = 0;
		for (var status : this.allRequestsByClientUUID.values()) {
			if (!status.getRequestUUID().equals(excludeUUID)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns the live values view of the map, not a copy, so it reflects later adds and removes,
	 * and changing the map while iterating it can fail.
	 */
	public Collection<IcCubeRequestStatus> status() {
		return allRequestsByClientUUID.values();
	}

	/**
	 * Passes each (clientUUID, status) pair to the action and removes nothing itself; the action
	 * must not change this map during the walk.
	 */
	public void cancelAllRequests(BiConsumer<String, IcCubeRequestStatus> action) {
		this.allRequestsByClientUUID.forEach(action);
	}

	// --
	
	public void addRequest(String sessionUUID, String userName, @Nullable OlapTenant userTenant, IcCubeRequest request, @Nullable String printJobUUID, @Nullable IcCubeCancellable job) {
		
		String clientUUID = request.getClientUUID();

		// The duplicate check runs before any registration, so a rejected request leaves both
		// managers and both maps untouched.
		if (this.allRequestsByClientUUID.containsKey(clientUUID)) {
			throw new RuntimeException("internal error: duplicated request UUID [" + clientUUID + "]");
		}

		cancelRequestManager.addRequest(request);

		timeoutRequestManager.addRequest(request);

		// The optional print-job UUID stored here is what getDependentRequests later matches on.
		IcCubeRequestStatus requestStatus = new IcCubeRequestStatus(cancelRequestManager, userName, userTenant, request, IcCubeRequestState.RECEIVED, printJobUUID, job);
		this.allRequestsByClientUUID.put(clientUUID, requestStatus);

		// A non-null result means the request carried both a timestamp and a window uid; only such
		// requests are indexed for window-based cancellation.
		GviInfo gviInfo = GviInfo.setup(sessionUUID, request);
		if (gviInfo != null) {
			requestStatus.onGviInfo(gviInfo);

			// Creates the per-session map and the per-window list on first use.
			Map<String, List<GviInfo>> sessionRequests = this.gviRequests.get(sessionUUID);
			if (sessionRequests == null) {
				sessionRequests = new HashMap<String, List<GviInfo>>();
				this.gviRequests.put(sessionUUID, sessionRequests);
			}

			List<GviInfo> windowRequests = sessionRequests.get(gviInfo.windowUid);
			if (windowRequests == null) {
				windowRequests = new ArrayList<>();
				sessionRequests.put(gviInfo.windowUid, windowRequests);
			}

			windowRequests.add(gviInfo);
		} else {
			// A request without those properties is not indexed, but any GviInfo the request
			// itself returns for this session is still attached to its status.
			var gviInfoUX = request.getGviInfo(sessionUUID);
			if (gviInfoUX != null) {
				requestStatus.onGviInfo(gviInfoUX);
			}
		}
	}

	@Nullable
	public IcCubeRequestStatus getRequest(String clientUUID) {
		return this.allRequestsByClientUUID.get(clientUUID);
	}

	/**
	 * Statuses with a null print-job value never match, because equals is called on the non-null
	 * argument.
	 */
	public List<IcCubeRequestStatus> getDependentRequests(String printingJobUUID) {
		List<IcCubeRequestStatus> requests = new ArrayList<>();
		this.allRequestsByClientUUID.forEach((uuid,status) -> {
			if (printingJobUUID.equals(status.getFromPrintingJob())) {
				requests.add(status);
			}
		});
		return requests;
	}

	/**
	 * Counts other busy requests on the same schema; the caller's own clientUUID is excluded, and
	 * statuses with no schema never count.
	 */
	public int busyRequestCount(String schema, String clientUUID) {
		int count = 0;
		for (var status : this.allRequestsByClientUUID.values()) {
			String sSchema = status.getSchema();
			String sUUID = status.getRequestUUID();
			if (sSchema != null && sSchema.equals(schema) && !sUUID.equals(clientUUID) && status.isBusy()) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Uses the same filter as busyRequestCount but returns null instead of an empty list when
	 * nothing matches.
	 */
	public List<IcCubeRequestStatus> busyRequests(String schema, String clientUUID) {
		List<IcCubeRequestStatus> requests = null;
		for (var status : this.allRequestsByClientUUID.values()) {
			String sSchema = status.getSchema();
			String sUUID = status.getRequestUUID();
			if (sSchema != null && sSchema.equals(schema) && !sUUID.equals(clientUUID) && status.isBusy()) {
				if (requests == null) {
					requests = new ArrayList<>();
				}
				requests.add(status);
			}
		}
		return requests;
	}

	// --

	public static class GviInfo {

		final String sessionUUID;
		final String clientUUID;
		/**
		 * Always non-null when built by setup; isAccepted unboxes it to compare with a primitive
		 * long.
		 */
		final Long timestamp;
		final String windowUid;
		
		@Nullable
		final String requestScope;

		@Nullable
		final String widgetUid;
		
		/**
		 * When true, isAccepted can still select the request, but isAutoCancelAccepted never does.
		 */
		final boolean noAutoCancel;
		
		public GviInfo(String sessionUUID, String clientUUID, Long timestamp, String windowUid, @Nullable String requestScope, @Nullable String widgetUid, boolean noAutoCancel) {
			this.sessionUUID = sessionUUID;
			this.clientUUID = clientUUID;
			this.timestamp = timestamp;
			this.windowUid = windowUid;
			this.requestScope = requestScope;
			this.widgetUid = widgetUid;
			this.noAutoCancel = noAutoCancel;
		}
		
		@Nullable
		static GviInfo setup(String sessionUUID, IcCubeRequest request) {

			// A missing timestamp or window uid returns null, which keeps the request out of the
			// GVI index.
			Long timestamp = request.getLongProperty(GviConstants.Param.timestamp.name());
			if (timestamp == null) {
				return null;
			}

			final String windowUid = request.getProperty(GviConstants.Param.windowUId.name());
			if (windowUid == null) {
				return null;
			}

			final String requestScope = request.getProperty(GviConstants.Param.requestScope.name());
			final String widgetUid = request.getProperty(GviConstants.Param.widgetUId.name());
			
			Boolean noAutoCancelFlag = request.getBooleanProperty(GviConstants.Param.noAutoCancel.name());
			// An absent flag defaults to false, which allows auto-cancel.
			boolean noAutoCancel = noAutoCancelFlag != null ? noAutoCancelFlag.booleanValue() : false;
			
			return new GviInfo(sessionUUID, request.getClientUUID(), timestamp, windowUid, requestScope, widgetUid, noAutoCancel);
		}
		
		/**
		 * Only requests strictly older than the given timestamp pass: stored 100 against 100
		 * fails, against 101 it goes on. A null widgetUid then matches any widget; otherwise the
		 * widget uids must be equal before the scope check runs.
		 */
		public boolean isAccepted(@Nullable String requestScope, long timestamp, @Nullable String widgetUid) {
			if (this.timestamp < timestamp) {
				if (widgetUid == null) {
					return isForRequestScope(requestScope);
				} else if (this.widgetUid != null && this.widgetUid.equals(widgetUid)) {
					return isForRequestScope(requestScope);
				}
			}
			return false;
		}
		
		/**
		 * Stricter than isAccepted: the request must allow auto-cancel and carry a widget uid
		 * equal to the given one, so a null widgetUid argument never matches.
		 */
		public boolean isAutoCancelAccepted(@Nullable String requestScope, long timestamp, String widgetUid) {
			if (!this.noAutoCancel && this.timestamp < timestamp && this.widgetUid != null && this.widgetUid.equals(widgetUid)) {
				return isForRequestScope(requestScope);
			}
			return false;
		}

		/**
		 * A null scope argument matches everything; a scoped query never matches an unscoped
		 * request and logs a warning.
		 */
		private boolean isForRequestScope(@Nullable String requestScope) {
			if (requestScope == null) {
				return true;
			} 
			if (this.requestScope == null) {
				OlapLoggers.REQUESTS.warn(String.format("[request] GVI request wo/ scope [clientUUID:%s]", this.clientUUID));
				return false;
			}
			return this.requestScope.equals(requestScope);
		}

		public Long getTimestamp() {
			return timestamp;
		}

		public String getWindowUid() {
			return windowUid;
		}

		@Nullable
		public String getRequestScope() {
			return requestScope;
		}

		@Nullable
		public String getWidgetUid() {
			return widgetUid;
		}
	}
	
	@Nullable
	public List<IcCubeRequestStatus> getGviRequests(String cancelUUID, String sessionUUID, long timestamp, String windowUid, @Nullable String requestScope, @Nullable String widgetUid) {

		List<GviInfo> windowRequests = getGviRequestsForWindowUid(sessionUUID, windowUid);
		if (windowRequests == null) {
			return null;
		}
		
		// iterate over requests to find the list of canceled ids
		//
		List<String> clientUUIDs = null;
		for (var request : windowRequests) {

			// The request issuing the cancel is never part of its own result.
			if (request.clientUUID.equals(cancelUUID)) {
				continue;
			}
			if (!request.isAccepted(requestScope, timestamp, widgetUid)) {
				continue;
			}

			if (clientUUIDs == null) {
				clientUUIDs = new ArrayList<>();
			}

			clientUUIDs.add(request.clientUUID);
		}
		// UUIDs whose status is no longer in the main map are silently dropped here.
		return getRequests(clientUUIDs);
	}
	
	@Nullable
	public List<IcCubeRequestStatus> getAutoCancelGviRequests(String cancelUUID, String sessionUUID, long timestamp, String windowUid, @Nullable String requestScope, String widgetUid) {

		List<GviInfo> windowRequests = getGviRequestsForWindowUid(sessionUUID, windowUid);
		if (windowRequests == null) {
			return null;
		}
		
		// iterate over requests to find the list of canceled ids
		//
		List<String> clientUUIDs = null;
		for (var request : windowRequests) {
			
			if (request.clientUUID.equals(cancelUUID)) {
				continue;
			}
			
			if (!request.isAutoCancelAccepted(requestScope, timestamp, widgetUid)) {
				continue;
			}

			if (clientUUIDs == null) {
				clientUUIDs = new ArrayList<>();
			}

			clientUUIDs.add(request.clientUUID);
		}
		return getRequests(clientUUIDs);
	}
	
	@Nullable
	private List<GviInfo> getGviRequestsForWindowUid(String sessionUUID, String windowUid) {

		// With sessions, this returns the stored list of the caller's session for that window, not
		// a copy.
		if (!sessionLess) {
			Map<String, List<GviInfo>> sessionRequests = this.gviRequests.get(sessionUUID);
			if (sessionRequests == null) {
				return null;
			}
			return sessionRequests.get(windowUid);
		}
		
		// session-less: all requests in every sessions involved
		
		List<GviInfo> allWindowRequests = null;
		// Session-less mode copies the window's entries from every session into one new list, or
		// returns null when no session has that window.
		for (var sessionRequests : this.gviRequests.values()) {
			List<GviInfo> windowRequests = sessionRequests.get(windowUid);
			if (windowRequests != null) {
				if (allWindowRequests == null) {
					allWindowRequests = new ArrayList<>();
				}
				allWindowRequests.addAll(windowRequests);
			}
		}
		return allWindowRequests;
	}
	
	@Nullable
	private List<IcCubeRequestStatus> getRequests(@Nullable List<String> clientUUIDs) {
		// Keeps the order of clientUUIDs and returns null rather than an empty list when none
		// resolve.
		if (clientUUIDs == null) {
			return null;
		}
		List<IcCubeRequestStatus> requests = null;
		for (var clientUUID : clientUUIDs) {
			IcCubeRequestStatus request = allRequestsByClientUUID.get(clientUUID);
			if (request != null) {
				if (requests == null) {
					requests = new ArrayList<>();
				}
				requests.add(request);
			}
		}
		return requests;
	}

	// --
	
	public void removeRequest(OlapRequestInfo requestInfo, String sessionUUID, String clientUUID) {
		
		// Unregisters the request from both managers and the main map by clientUUID; removing an
		// unknown UUID from the map does nothing.
		cancelRequestManager.removeRequest(clientUUID);
		
		timeoutRequestManager.removeRequest(clientUUID);
		
		this.allRequestsByClientUUID.remove(clientUUID);

		// Only the given session is searched, across all of its windows. Matches are collected
		// first and removed afterwards, so no list is changed while it is being iterated.
		Map<String, List<GviInfo>> sessionRequests = this.gviRequests.get(sessionUUID);
		if (sessionRequests != null && !sessionRequests.isEmpty()) {
			var windowRequests = sessionRequests.values();
			for (var requests : windowRequests) {
				List<GviInfo> toRemove = null;
				for (var request : requests) {
					if (request.clientUUID.equals(clientUUID)) {
						if (toRemove == null) {
							toRemove = new ArrayList<>();
						}
						toRemove.add(request);
					}
				}
				if (toRemove != null) {
					requests.removeAll(toRemove);
				}
			}
		}

		// The counts are computed only when both the logger and the per-request debug setting are
		// on, because gviSize walks the whole index.
		if (OlapLoggers.REQUEST.isDebugEnabled()) {
			if (OlapLoggers.isDebugEnabled(requestInfo)) {
				int all = this.allRequestsByClientUUID.size();
				int gvi = gviSize();
				OlapLoggers.REQUEST.debug("[R] active-requests ( ALL:" + all + " GVI:" + gvi + " )");
			}
		}
	}

	/**
	 * Sums the list sizes over every session and window, so empty lists add 0.
	 */
	private int gviSize() {
		int size = 0;
		if (!this.gviRequests.isEmpty()) {
			for (var sessionRequests : this.gviRequests.values()) {
				if (!sessionRequests.isEmpty()) {
					for (var windowRequests : sessionRequests.values()) {
						size += windowRequests.size();
					}
				}
			}
		}
		return size;
	}

	/**
	 * Returns whichever key the HashMap iterator yields first; which active request that is
	 * follows no defined order.
	 */
	@Nullable
	public String getOneActiveRequestUuid__() {
		if (!this.allRequestsByClientUUID.isEmpty()) {
			return this.allRequestsByClientUUID.keySet().iterator().next();
		}
		return null;
	}

	// --
	
	public List<CdError> getErrorsForSchemaDefFactory(File schemaFactory) {
		List<CdError> errors = new ArrayList<>();
		for (var status : this.allRequestsByClientUUID.values()) {
			if (status.isAttachedToSchemaFactory(schemaFactory)) {
				errors.addAll(status.getAllErrors());
			}
		}
		return errors;
	}
}
