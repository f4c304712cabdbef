/*
 * Adapts a request's IOlapCancellingContext to the node's N_CancellingContext; both the
 * cancellation query and the assertion are handed unchanged to the wrapped context.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.common.IOlapCancellingContext;

/**
 * The context of an MDX request on the fact storage.
 */
public class N_MdxRequestContext implements N_CancellingContext {

    private final IOlapCancellingContext requestContext;

    public N_MdxRequestContext(IOlapCancellingContext requestContext) {
        this.requestContext = requestContext;
    }

    @Override
    public boolean isCancelling() {
        return requestContext.isCancelling();
    }

    /**
     * Called once per fact page by N_AggregatorHelper.forEachValue.
     */
    public void assertNotCancelling(String message) {
        requestContext.assertNotCancelling(message);
    }
}
