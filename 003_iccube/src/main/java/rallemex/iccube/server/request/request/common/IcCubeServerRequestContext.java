/*
 * Pairs a request with the session it came through. The user, tenant, permission and MCP getters
 * read through the session on each call, so they give the session's state at that moment.
 * Subclasses supply the reply.
 */
package rallemex.iccube.server.request.request.common;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.mcp.MCPComponent;

import org.jetbrains.annotations.Nullable;

/**
 * One request of a signed-in session: the request, its user and the permissions of the user's role.
 */
public abstract class IcCubeServerRequestContext<REQUEST extends IcCubeRequest, REPLY> {

    /**
     * Every user, tenant, permission and MCP getter below reads through this session.
     */
    private final IcCubeServerSessionContext sessionContext;
    private final REQUEST request;

    protected IcCubeServerRequestContext(IcCubeServerSessionContext sessionContext, REQUEST request) {
        this.sessionContext = sessionContext;
        this.request = request;
    }

    public IcCubeServerSessionContext getSessionContext() {
        return sessionContext;
    }

    public REQUEST getRequest() {
        return request;
    }

    /**
     * The reply the subclass holds for the request.
     */
    public abstract REPLY getRequestReply();

    /**
     * Expects the session to have a user.
     */
    public String getUserName() {
        return sessionContext.getUser().getName();
    }

    @Nullable
    public OlapTenant getUserTenant() {
        // Read from the session itself, while the tenant name below comes from the session's user.
        return sessionContext.getUserTenant();
    }

    @Nullable
    public String getUserTenantName() {
        return sessionContext.getUser().getTenantName();
    }

    /**
     * The permissions the session holds when called, so two calls may differ if the session
     * changes.
     */
    public OlapRolePermissions getCurrentPermissions() {
        return sessionContext.getPermissions();
    }

    @Nullable
    public MCPComponent getMCPComponent() {
        // Null when the application context has no MCP component.
        return sessionContext.getServerApplicationContext().getMCPComponent();
    }
}
