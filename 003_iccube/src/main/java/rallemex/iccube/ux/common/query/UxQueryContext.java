/*
 * Bundles what a console query runs with; the servlet builds it once per request from the request
 * id, the session and the console texts. The user is read from the session once, at construction,
 * so the name, tenant, administrator and anonymous checks all answer for that user. Permissions
 * and the application context are asked of the session on each call. getUseCase combines the
 * administrator check with the labels to build a use case.
 */
package rallemex.iccube.ux.common.query;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.iccube.ux.common.usecase.UxUseCase;
import rallemex.iccube.ux.processor.UxBabylonService;

import org.jetbrains.annotations.Nullable;

/**
 * What a console query runs with: the request id, the session of the signed-in user and the texts
 * of the console.
 */
public class UxQueryContext {

    private final OlapRequestId requestId;

    private final IcCubeServerSessionContext sessionContext;

    private final OlapPrincipal user;

    private final UxBabylonService babylon;

    public UxQueryContext(OlapRequestId requestId, IcCubeServerSessionContext sessionContext, UxBabylonService babylon) {
        this.requestId = requestId;
        this.sessionContext = sessionContext;
        // The user is read only here, so a later change of the session's user is not seen by this
        // context.
        this.user = sessionContext.getUser();
        this.babylon = babylon;
    }

    public IcCubeServerSessionContext getSessionContext() {
        return sessionContext;
    }

    public IcCubeServerApplicationContext getApplicationContext() {
        return sessionContext.getServerApplicationContext();
    }

    public OlapRolePermissions getCurrentPermissions() {
        return sessionContext.getPermissions();
    }

    public OlapRequestId getRequestId() {
        return requestId;
    }

    public UxBabylonService getUxBabylonService() {
        return babylon;
    }

    public String getUserName() {
        return user.getName();
    }

    @Nullable
    public String getUserTenantName() {
        return user.getTenantName();
    }

    public boolean isAdministrator() {
        return user.isAdministrator();
    }

    public boolean isAnonymous() {
        return user.isAnonymous();
    }

    /**
     * The use cases of the administration console are the administrators' own: null for any other
     * user.
     */
    @Nullable
    public UxUseCase getUseCase(UxAdminUseCaseName name) {
        // Checked first, so other users never trigger a label lookup.
        if (!isAdministrator()) {
            return null;
        }
        // The constant's name is both the use case name and the label key; a name with no label
        // gets itself as caption.
        return new UxUseCase(name.name(), babylon.getLabel(name.name()));
    }
}
