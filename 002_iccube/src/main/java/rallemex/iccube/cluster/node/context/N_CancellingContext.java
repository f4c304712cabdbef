package rallemex.iccube.cluster.node.context;

/**
 * A context of the fact storage whose work may be cancelled.
 */
public interface N_CancellingContext {

    /**
     * Fact-loading tasks check this before starting and throw when it is true.
     */
    boolean isCancelling();
}
