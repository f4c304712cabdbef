/*
 * Fixes the generic context to GVI requests and replies. It adds no state, and subclasses still
 * implement getRequestReply.
 */
package rallemex.iccube.server.request.request.gvi;

import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;

/**
 * The context of a GVI request of a signed-in session.
 */
public abstract class IcCubeGviServerRequestContext extends IcCubeServerRequestContext<IcCubeGviServerRequest, IcCubeGviServerRequestReply> {

    protected IcCubeGviServerRequestContext(IcCubeServerSessionContext sessionContext, IcCubeGviServerRequest request) {
        super(sessionContext, request);
    }
}
