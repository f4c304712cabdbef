/*
 * Checks how runtime contexts resolve tenant, virtual file system, root file system, install help
 * folder, and user-defined properties and files. app builds an application context rooted in a
 * temporary folder, with documents under docs, an optional file system root and the property
 * color=blue. Contexts are then made from the application, a session or a request, and each way
 * must give the same answers.
 */
package rallemex.iccube.olap.component.context;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.principal.TestPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class OlapRuntimeContextTest {

    @TempDir
    Path tmp;

    /**
     * A null fileSystemRoot makes tenant contexts fall back to the data folder under the install
     * folder.
     */
    private OlapEngineApplicationContext app(@Nullable File fileSystemRoot) {
        return new OlapEngineApplicationContext(new OlapRuntime(tmp.toFile()), new OlapEngineComponentConfiguration(),
                new OlapDirectories(tmp.resolve("docs").toFile()), fileSystemRoot, Map.of("color", "blue"));
    }

    private File data() {
        return tmp.resolve("data").toFile();
    }

    @Test
    void withoutTenant() {
        OlapEngineApplicationContext app = app(tmp.resolve("fs").toFile());
        OlapEngineRequestContext request = new OlapEngineRequestContext(new OlapEngineSessionContext(app, new TestPrincipal(null, "jane", "analyst")), new OlapRoleFullControlPermissions("admin"));

        // A context made from the application alone and one made from a request without tenant
        // must agree.
        for (OlapRuntimeContext context : new OlapRuntimeContext[]{OlapRuntimeContext.create(app), request.asRuntimeContext()}) {
            assertNull(context.getTenant());
            assertEquals(tmp.resolve("docs").toFile(), context.getVfs().getRoot());
            assertEquals(tmp.resolve("fs").toFile(), context.getRootFileSystem().__getUnderlying());
            assertEquals(tmp.toFile(), context.getInstallHelpDirectory());
            assertEquals("blue", context.getUserDefinedProperty("color"));
        }
        // no application context: no user-defined properties
        assertNull(OlapRuntimeContext.create__(new OlapRuntime(tmp.toFile()), null, new OlapDirectories(tmp.toFile())).getUserDefinedProperty("color"));
    }

    @Test
    void withTenant() {
        // no file system root: the data/ folder of the install
        OlapEngineApplicationContext app = app(null);
        OlapTenant acme = new OlapTenant("acme");
        OlapEngineSessionContext session = new OlapEngineSessionContext(app, new TestPrincipal(acme, "jane", "analyst"));

        // Three ways of making a context for acme: the application with the tenant, then a session
        // and a request whose principal carries it; documents and data both move into an acme
        // subfolder.
        for (OlapRuntimeContext context : new OlapRuntimeContext[]{OlapRuntimeContext.create(app, acme),
                OlapRuntimeContext.create(session), OlapRuntimeContext.create(new OlapEngineRequestContext(session, new OlapRoleFullControlPermissions("admin")))}) {
            assertEquals(acme, context.getTenant());
            assertEquals(acme, context.getEngineDirectoriesResolved().getTenant());
            assertEquals(tmp.resolve("docs/acme").toFile(), context.getVfs().getRoot());
            assertEquals(new File(data(), "acme"), context.getRootFileSystem().__getUnderlying());
        }
    }

    @Test
    void tenantDirectoriesCannotBeNarrowedAgain() throws Exception {
        // Directories already resolved for one tenant refuse to resolve for another.
        OlapDirectoriesResolved acme = OlapDirectoriesResolved.create(new OlapDirectories(tmp.toFile())).create(new OlapTenant("acme"));
        assertThrows(OlapDirectoriesResolvedNotSuperAdminException.class, () -> acme.create(new OlapTenant("other")));
    }

    @Test
    void userDefinedFile() {
        OlapEngineSessionContext session = new OlapEngineSessionContext(app(null), new TestPrincipal(new OlapTenant("acme"), "jane", "analyst"));
        OlapRuntimeContext context = OlapRuntimeContext.create(session);

        // a plain name: inside the tenant's data file system, never outside of it
        assertEquals(new File(data(), "acme/in/sales.csv"), context.getUserDefinedFile("in/sales.csv"));
        // A path climbing out with .. is rejected with a CdRuntimeException.
        assertThrows(CdRuntimeException.class, () -> context.getUserDefinedFile("../other/sales.csv"));

        // a ${...} name: expanded, then used as it is
        System.setProperty("icCube.test.folder", tmp.toString());
        try {
            // The sys: prefix reads a system property, and the expanded path is not put under the
            // tenant's folder.
            assertEquals(tmp.resolve("elsewhere/sales.csv").toFile(), context.getUserDefinedFile("${sys:icCube.test.folder}/elsewhere/sales.csv"));
        } finally {
            System.clearProperty("icCube.test.folder");
        }
    }
}
