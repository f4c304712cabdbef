package rallemex.iccube.ux;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.processor.UxBabylonService;

/**
 * Query contexts of a signed-in user of the given role, for the tests.
 */
public final class UxTestContexts {

    private UxTestContexts() {
    }

    public static UxQueryContext context(String role) {
        OlapPrincipal user = new OlapPrincipal("alice", null) {
            @Override
            public String getTemplateRoleName() {
                return role;
            }

            @Override
            public String getRoleName() {
                return role;
            }

            @Override
            public String getRoleDescription() {
                return null;
            }

            @Override
            public IOlapOnTheFlyRoleDescription<?> getOnTheFlyRoleDescription() {
                return null;
            }
        };
        return new UxQueryContext(OlapRequestId.getThreadRequestId(null), user, new UxBabylonService(new OlapBabylonService()));
    }
}
