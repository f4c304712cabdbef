/*
 * Tests how install folders are resolved. OlapIdeaRuntime reads the system property
 * icCube.dev.install, while OlapRuntime takes the folder it is given. The property is cleared
 * after each test so that it does not leak into the next one.
 */
package rallemex.iccube.runtime;

import rallemex.common.exception.CdRuntimeException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class OlapIdeaRuntimeTest {

    private static final String INSTALL = "icCube.dev.install";

    @TempDir
    Path tmp;

    @AfterEach
    void clear() {
        System.clearProperty(INSTALL);
    }

    @Test
    void withInstallProperty() throws Exception {
        // The IDE runtime expects its bin folder at etc/olap/bin under the install folder. No
        // cubes folder is created, so that look-up throws.
        Files.createDirectories(tmp.resolve("etc/olap/bin"));
        System.setProperty(INSTALL, tmp.toString());

        OlapIdeaRuntime runtime = new OlapIdeaRuntime();
        assertEquals(tmp.toFile(), runtime.getInstallDirectory());
        assertEquals(tmp.resolve("etc/olap/bin").toFile(), runtime.getInstallBinDirectory());
        assertThrows(CdRuntimeException.class, runtime::getInstallCubesDirectory);

        System.setProperty(INSTALL, tmp.resolve("missing").toString());
        // A property that names a missing folder is refused when the directory is asked for.
        assertThrows(CdRuntimeException.class, runtime::getInstallDirectory);
    }

    @Test
    void withoutInstallProperty() {
        // Without the property, the install folder is the working directory.
        assertEquals(new File("."), new OlapIdeaRuntime().getInstallDirectory());
    }

    @Test
    void productionRuntimeReadsTheInstallFolder() throws Exception {
        Files.createDirectories(tmp.resolve("bin"));
        OlapRuntime runtime = new OlapRuntime(tmp.toFile());

        // The production runtime's bin folder sits directly under the install folder, its help
        // folder is the install folder itself, and a missing cubes folder throws.
        assertEquals(tmp.resolve("bin").toFile(), runtime.getInstallBinDirectory());
        assertThrows(CdRuntimeException.class, runtime::getInstallCubesDirectory);
        assertEquals(tmp.toFile(), runtime.getInstallHelpDirectory());
    }
}
