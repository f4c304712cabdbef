package rallemex.iccube.fs;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;
import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/**
 * A folder and what lies below it: names are resolved inside the folder and never outside it.
 */
public class OlapFileSystem {

    private final Path root;

    private OlapFileSystem(File root) {
        // The root is absolute and normalized so that the startsWith check in create compares
        // paths of the same form.
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    /**
     * The data file system: the given root, else the data/ folder of the install; a tenant's is
     * the sub-folder named after the tenant.
     */
    public static OlapFileSystem createDataFileSystem(OlapRuntime runtime, @Nullable File root, OlapDirectoriesResolved directories) {
        // A null root means the data/ folder of the install.
        File base = root != null ? root : new File(runtime.getInstallDirectory(), "data");
        OlapTenant tenant = directories.getTenant();
        return new OlapFileSystem(tenant != null ? new File(base, tenant.getName()) : base);
    }

    /**
     * @param name a path relative to this file system (a leading / is read as its root)
     * @throws CdRuntimeException when the name leads outside of this file system
     */
    public OlapFileSystem create(String name) {
        // File joins a leading / onto the root, and normalize folds "..". For example, "a/../../b"
        // ends up above the root.
        Path path = new File(root.toFile(), name).toPath().normalize();
        // Path.startsWith compares whole name elements, so a sibling such as "data2" does not pass
        // for the root "data".
        if (!path.startsWith(root)) {
            throw new CdRuntimeException("[fs] the file [" + name + "] is outside of [" + root + "]");
        }
        return new OlapFileSystem(path.toFile());
    }

    public File __getUnderlying() {
        return root.toFile();
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
