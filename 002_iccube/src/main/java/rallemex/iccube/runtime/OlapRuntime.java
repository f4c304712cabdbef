package rallemex.iccube.runtime;

import rallemex.common.fs.CdVFileSystem;

import java.io.File;
import java.util.Locale;

/**
 * The production runtime: every location is read from the install folder given by the start
 * (bin/ holds the configuration file, cubes/ the schema files, the help pages sit under
 * help/doc/... of the install folder itself).
 */
public class OlapRuntime {

    private final File installDirectory;

    public OlapRuntime(File installDirectory) {
        this.installDirectory = installDirectory;
    }

    public boolean isIDEA() {
        return false;
    }

    public boolean isLinux() {
        // An unset os.name gives "" and so false. Locale.ROOT keeps the lower-casing independent
        // of the default locale, and "Linux" or "LINUX" both match.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /**
     * Whether this host is one of the developers' own machines: never for the production runtime.
     */
    public boolean isDad() {
        return false;
    }

    public File getInstallDirectory() {
        return installDirectory;
    }

    public File getInstallBinDirectory() {
        // The path is resolved and passed to CdVFileSystem.assertDirectory on every call, never
        // cached; the same holds for the other folders below.
        return CdVFileSystem.assertDirectory("install-bin", new File(getInstallDirectory(), "bin"));
    }

    public File getInstallCubesDirectory() {
        return CdVFileSystem.assertDirectory("install-cubes", new File(getInstallDirectory(), "cubes"));
    }

    public File getInstallMdxQueriesDirectory() {
        return CdVFileSystem.assertDirectory("install-mdxQueries", new File(getInstallDirectory(), "mdxQueries"));
    }

    public File getInstallPluginsDirectory() {
        return CdVFileSystem.assertDirectory("install-plugins", new File(getInstallDirectory(), "plugins"));
    }

    public File getInstallUxDirectory() {
        return CdVFileSystem.assertDirectory("install-ux", new File(getInstallDirectory(), "ux"));
    }

    /**
     * The folder the help pages are read from (help/doc/en/server/mdx/ below it).
     */
    public File getInstallHelpDirectory() {
        // The install folder itself: the help/doc/... path is added below it, not a help/
        // sub-folder.
        return getInstallDirectory();
    }

    public boolean requiresLoginPage() {
        return true;
    }

    public File getWebDashboardsKit() {
        // Unlike the folders, this file is not passed through assertDirectory and may be missing.
        return new File(getInstallDirectory(), "web/dashboards-kit.zip");
    }
}
