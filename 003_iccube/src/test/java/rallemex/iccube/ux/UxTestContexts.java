/*
 * Builds a query context for a signed-in user of a given role. It loads the server configuration
 * from the install folder, wraps it in an application context and then a session context, and
 * attaches the thread's request id and a babylon service. Each call loads the configuration again.
 */
package rallemex.iccube.ux;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.IcCubeServerConfiguration;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.http.IcCubeSignInFilter;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.processor.UxBabylonService;

import java.io.File;

/**
 * Query contexts of a signed-in user of the given role, for the tests (the shipped install/).
 */
public final class UxTestContexts {

    private UxTestContexts() {
    }

    public static UxQueryContext context(String role) {
        try {
            // The relative path resolves against the working directory, so tests must run from a
            // folder that has install as a sibling.
            File install = new File("../install");
            IcCubeServerConfiguration configuration = IcCubeServerConfiguration.load(new File(install, "bin/icCube.xml"));
            IcCubeServerApplicationContext app = new IcCubeServerApplicationContext(new OlapRuntime(install), configuration);
            // The role is passed through as given; the tests use it to get administrator, analyst
            // and anonymous users.
            IcCubeServerSessionContext session = new IcCubeServerSessionContext(app, "test", new IcCubeSignInFilter.SignedInUser("alice", role));
            return new UxQueryContext(OlapRequestId.getThreadRequestId(null), session, new UxBabylonService(new OlapBabylonService()));
        } catch (Exception ex) {
            // Checked exceptions from loading are rethrown unchecked, so static field initializers
            // in the tests can call this.
            throw new IllegalStateException(ex);
        }
    }
}
