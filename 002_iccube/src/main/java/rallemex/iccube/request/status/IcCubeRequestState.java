package rallemex.iccube.request.status;

/**
 * Where an active request stands; a request leaves the active ones once processed.
 */
public enum IcCubeRequestState {
	/** received, not processed yet */
	RECEIVED,
	/** being processed */
	PROCESSING,
	/** cancelled while received or processing, not ended yet */
	CANCELLING,
	/**
	 * CANCELLING is never stored; IcCubeRequestStatus.getState derives it from the request.
	 */
	;
}
