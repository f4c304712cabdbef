/*
 * Gives the engine a read-only view of resolved directories: each getter forwards to the wrapped
 * object, which asEngineDirectories passes to the package-private constructor.
 */
package rallemex.iccube.directories;

import rallemex.iccube.pub.tenant.OlapTenant;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The engine's view of resolved directories (root or a tenant's).
 */
public class OlapEngineDirectoriesResolved {

    private final OlapDirectoriesResolved directories;

    OlapEngineDirectoriesResolved(OlapDirectoriesResolved directories) {
        this.directories = directories;
    }

    @Nullable
    public OlapTenant getTenant() {
        // Null when these are the root directories.
        return directories.getTenant();
    }

    public File getRoot() {
        return directories.getRoot();
    }
}
