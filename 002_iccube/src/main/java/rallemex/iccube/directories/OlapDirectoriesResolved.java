package rallemex.iccube.directories;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.pub.tenant.OlapTenant;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The directories as one user sees them: the root ones (no tenant) or a tenant's, which are the
 * sub-folder of the root named after the tenant.
 */
public class OlapDirectoriesResolved {

    private final File root;
    @Nullable
    private final OlapTenant tenant;

    private OlapDirectoriesResolved(File root, @Nullable OlapTenant tenant) {
        this.root = root;
        this.tenant = tenant;
    }

    public static OlapDirectoriesResolved create(OlapDirectories directories) {
        // The root is made absolute and normalized, so it no longer depends on the working
        // directory and "x/../y" becomes ".../y".
        return new OlapDirectoriesResolved(directories.getRoot().getAbsoluteFile().toPath().normalize().toFile(), null);
    }

    /**
     * @throws OlapDirectoriesResolvedNotSuperAdminException when these are already a tenant's
     */
    public OlapDirectoriesResolved create(OlapTenant tenant) throws OlapDirectoriesResolvedNotSuperAdminException {
        // A tenant's view cannot be narrowed again, so it can never reach another tenant's folder.
        if (this.tenant != null) {
            throw new OlapDirectoriesResolvedNotSuperAdminException(this.tenant, tenant);
        }
        // The tenant's root is root/<tenant name>.
        return new OlapDirectoriesResolved(new File(root, tenant.getName()), tenant);
    }

    @Nullable
    public OlapTenant getTenant() {
        return tenant;
    }

    public File getRoot() {
        return root;
    }

    public CdVFileSystem getVfs() {
        // A new file system over the root is built on each call.
        return new CdVFileSystem(root);
    }

    public OlapEngineDirectoriesResolved asEngineDirectories() {
        return new OlapEngineDirectoriesResolved(this);
    }
}
