package rallemex.iccube.request.status;

import rallemex.common.exception.CdError;
import rallemex.iccube.cluster.master.request.M_CancellingRequestManager;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.status.IcCubeActiveRequestManager.GviInfo;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An active request as the status manager sees it: who sent it, where it stands and its GVI info.
 * Its job (if any) becomes the request's cancellable, so that a cancel by client UUID reaches it.
 */
public class IcCubeRequestStatus {

	private final M_CancellingRequestManager cancelRequestManager;

	private final String userName;

	@Nullable
	private final OlapTenant userTenant;

	private final IcCubeRequest request;

	/**
	 * Set by onProcessingStarted and read without a lock by getState and isBusy.
	 */
	private volatile IcCubeRequestState state;

	@Nullable
	private final String fromPrintingJob;

	/**
	 * Wall-clock milliseconds taken when this status is built.
	 */
	private final long receivedTime = System.currentTimeMillis();

	@Nullable
	private volatile GviInfo gviInfo;

	public IcCubeRequestStatus(M_CancellingRequestManager cancelRequestManager, String userName, @Nullable OlapTenant userTenant, IcCubeRequest request, IcCubeRequestState state, @Nullable String fromPrintingJob, @Nullable IcCubeCancellable job) {
		this.cancelRequestManager = cancelRequestManager;
		this.userName = userName;
		this.userTenant = userTenant;
		this.request = request;
		this.state = state;
		this.fromPrintingJob = fromPrintingJob;
		// When the request is already cancelled, setCancellable stops the job right here in the
		// constructor.
		if (job != null) {
			request.setCancellable(job);
		}
	}

	public IcCubeRequest getRequest() {
		return request;
	}

	public String getRequestUUID() {
		return request.getClientUUID();
	}

	public String getUserName() {
		return userName;
	}

	@Nullable
	public OlapTenant getUserTenant() {
		return userTenant;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	/**
	 * CANCELLING once the request is cancelled, until it ends.
	 */
	public IcCubeRequestState getState() {
		// The cancel flag wins over the stored state: a cancelled request shows CANCELLING whether
		// it was RECEIVED or PROCESSING.
		return request.isCancelled() ? IcCubeRequestState.CANCELLING : state;
	}

	void onProcessingStarted() {
		this.state = IcCubeRequestState.PROCESSING;
	}

	/**
	 * Busy: being processed, cancelled or not.
	 */
	public boolean isBusy() {
		// Reads the stored state, not getState, so a cancelled request still being processed stays
		// busy.
		return state == IcCubeRequestState.PROCESSING;
	}

	@Nullable
	public String getSchema() {
		return request.getSchemaName();
	}

	/**
	 * The UUID of the printing job the request was sent for; null for any other request.
	 */
	@Nullable
	public String getFromPrintingJob() {
		return fromPrintingJob;
	}

	public void onGviInfo(GviInfo gviInfo) {
		this.gviInfo = gviInfo;
	}

	@Nullable
	public GviInfo getGviInfo() {
		return gviInfo;
	}

	/**
	 * Cancels the request through the cancelling manager; false when it is no more there or was
	 * already cancelled.
	 */
	public boolean cancel() {
		// Goes through the cancelling manager by client UUID rather than calling request.cancel
		// directly; it is never a timeout cancel.
		return cancelRequestManager.cancelRequest(getRequestUUID(), false);
	}

	/**
	 * No request here builds a schema from a schema definition factory, so none is attached to
	 * one.
	 */
	public boolean isAttachedToSchemaFactory(File schemaFactory) {
		return false;
	}

	/**
	 * The errors the request gathered while active: the status gathers none (its request reports
	 * its errors in its reply).
	 */
	public List<CdError> getAllErrors() {
		return List.of();
	}

	@Override
	public String toString() {
		return request + " " + getState() + " [user:" + userName + "]";
	}
}
