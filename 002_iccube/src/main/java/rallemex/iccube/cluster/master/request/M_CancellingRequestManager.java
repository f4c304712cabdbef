package rallemex.iccube.cluster.master.request;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.request.IcCubeRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the active requests by client UUID so that any thread (a client's cancel, the timeout
 * manager, a newer GVI request) can cancel one: the cancel reaches the request's cancellable job.
 */
public class M_CancellingRequestManager {

	// clientUUID -> request
	//
	private final Map<String, IcCubeRequest> requests = new ConcurrentHashMap<>();

	public void addRequest(IcCubeRequest request) {
		// One request per client UUID. A new request with the same UUID replaces the old one here.
		requests.put(request.getClientUUID(), request);
	}

	public void removeRequest(String clientUUID) {
		requests.remove(clientUUID);
	}

	/**
	 * False when no active request has this client UUID or when it was already cancelled; an error
	 * of the request's job is logged, the request stays cancelled.
	 *
	 * @param onTimeout the request ran past its timeout
	 */
	public boolean cancelRequest(String clientUUID, boolean onTimeout) {
		IcCubeRequest request = requests.get(clientUUID);
		if (request == null) {
			// Only a debug line: the request may simply have ended before the cancel arrived.
			OlapLoggers.REQUEST_CANCELLING_MANAGER.debug("[cancel] no active request [clientUUID:" + clientUUID + "]");
			return false;
		}
		OlapLoggers.REQUEST_CANCELLED.info("[cancel] " + request + (onTimeout ? " on timeout" : ""));
		try {
			// The result is the request's own answer, false if it was already cancelled.
			return request.cancel(onTimeout);
		} catch (RuntimeException ex) {
			OlapLoggers.REQUEST_CANCELLING_MANAGER.error("[cancel] job error [clientUUID:" + clientUUID + "]", ex);
			// True because the request counts as cancelled even though its job failed.
			return true;
		}
	}
}
