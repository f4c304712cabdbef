/*
 * Resolves the directories an IDE-run development server uses: an install root from the
 * icCube.dev.install system property or the working directory, fixed subpaths under it checked by
 * CdVFileSystem.assertDirectory, and fixed absolute paths for help and the dashboards kit. The
 * bin, cubes, mdxQueries, plugins and UI getters call getInstallDirectory first, so a property
 * naming a missing path makes each of them throw.
 */
package rallemex.iccube.runtime;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.fs.CdVFileSystem;

import java.io.File;

public class OlapIdeaRuntime extends OlapDevelopmentRuntime {

    @Override
    public boolean isIDEA() {
        return true;
    }

    @Override
    public File getInstallDirectory() {
        // When the property is unset, the relative "." makes every derived path resolve against
        // the JVM's working directory.
        final String install = System.getProperty("icCube.dev.install");

        if (install != null) {
            final File directory = new File(install);

            // Only existence is checked here, so a plain file passes.
            if (!directory.exists()) {
                throw new CdRuntimeException("Could not found install directory: [" + install + "] does not exist!");
            }

            return directory;
        }

        return new File(".");
    }

    @Override
    public File getInstallBinDirectory() {
        return CdVFileSystem.assertDirectory("install-bin", new File(getInstallDirectory(), "/etc/olap/bin"));
    }

    @Override
    public File getInstallCubesDirectory() {
        return CdVFileSystem.assertDirectory("install-cubes", new File(getInstallDirectory(), "/etc/olap/cubes"));
    }

    @Override
    public File getInstallMdxQueriesDirectory() {
        return CdVFileSystem.assertDirectory("install-mdxQueries", new File(getInstallDirectory(), "/etc/olap/mdxQueries"));
    }

    @Override
    public File getInstallPluginsDirectory() {
        // An empty child resolves to the install directory itself.
        return CdVFileSystem.assertDirectory("install-plugins", new File(getInstallDirectory(), ""));
    }

    @Override
    public File getInstallUxDirectory() {
        // This is a sibling of the install root, checked here rather than through assertDirectory.
        File build = new File(getInstallDirectory(), "../icCubeServerUI/dist");
        if (build.exists() && build.isDirectory()) {
            return build;
        }

        throw new RuntimeException("Missing icCubeServerUI directory!");
    }

    @Override
    public File getInstallHelpDirectory() {
        // Only the Linux and isDad cases have a location; any other platform throws.
        if (isLinux()) {
            return new File("/home/jdoe/icCube/src/ic3-help-ng");
        }

        if (isDad()) {
            return new File("/Users/asmith/Development/icCubeServer/solutions/ic3-kit/build/release/help-website-ng");
        }

        throw new RuntimeException("OUCH!");
    }

    @Override
    public boolean requiresLoginPage() {
        return false;
    }

    @Override
    public File getWebDashboardsKit() {
        return new File("/home/jdoe/icCube/src/icCubeDashboards/kit-v8.4.6.zip");
    }
}
