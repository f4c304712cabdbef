/*
 * Single-method callback through which a running job is cancelled.
 */
package rallemex.iccube.request.status;

public interface IcCubeCancellable {
	void cancel();
}
