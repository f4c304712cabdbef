package rallemex.iccube.ux.common.query;

import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.iccube.ux.common.usecase.UxUseCase;
import rallemex.iccube.ux.processor.UxBabylonService;

import org.jetbrains.annotations.Nullable;

/**
 * What a console query runs with: the request id, the signed-in user and the texts of the console.
 */
public class UxQueryContext {

    private final OlapRequestId requestId;

    private final OlapPrincipal user;

    private final UxBabylonService babylon;

    public UxQueryContext(OlapRequestId requestId, OlapPrincipal user, UxBabylonService babylon) {
        this.requestId = requestId;
        this.user = user;
        this.babylon = babylon;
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
        if (!isAdministrator()) {
            return null;
        }
        return new UxUseCase(name.name(), babylon.getLabel(name.name()));
    }
}
