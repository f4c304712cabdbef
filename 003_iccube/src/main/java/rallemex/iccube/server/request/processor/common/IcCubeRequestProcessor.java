/*
 * The base of the request processors, typed by the response built, the request, its reply and a
 * context tying request to reply. It holds the task executor and status manager for subclasses. It
 * declares the four builders a subclass must write, one for each way a request can end.
 */
package rallemex.iccube.server.request.processor.common;

import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.server.request.executor.IcCubeServerTaskExecutor;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;

import org.jetbrains.annotations.Nullable;

/**
 * Processes the requests of one kind through the status manager, and builds their responses: from
 * the reply, on cancel, on error or when no reply came.
 */
public abstract class IcCubeRequestProcessor<
        RESPONSE,
        REQUEST extends IcCubeRequest,
        REPLY,
        CONTEXT extends IcCubeServerRequestContext<REQUEST, REPLY>> {

    /**
     * Supplied by the constructor and never reassigned; for subclasses to run request work.
     */
    protected final IcCubeServerTaskExecutor taskExecutor;
    /**
     * For subclasses to report each request's life cycle.
     */
    protected final IcCubeRequestStatusManager statusManager;

    protected IcCubeRequestProcessor(IcCubeServerTaskExecutor taskExecutor, IcCubeRequestStatusManager statusManager) {
        this.taskExecutor = taskExecutor;
        this.statusManager = statusManager;
    }

    /**
     * Builds the response from the reply of a request that finished.
     */
    protected abstract RESPONSE createSuccessResponse(CONTEXT requestContext, REQUEST request, REPLY reply);

    /**
     * onTimeout tells a timeout apart from other cancels; extraInfo may be null.
     */
    protected abstract RESPONSE createCancelledResponse(CONTEXT requestContext, REQUEST request, boolean onTimeout, @Nullable String extraInfo);

    /**
     * Turns a failure thrown while processing into a response instead of letting it propagate.
     */
    protected abstract RESPONSE createExceptionResponseEx(CONTEXT requestContext, REQUEST request, Throwable exception);

    /**
     * For a request that ended without producing a reply.
     */
    protected abstract RESPONSE createMissingReplyResponse(CONTEXT requestContext, REQUEST request);
}
