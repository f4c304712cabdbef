package rallemex.iccube.directories;

import java.io.File;

/**
 * The folders the server keeps its documents in, as configured: one root folder where each tenant
 * owns the sub-folder named after it.
 */
public class OlapDirectories {

    private final File root;

    public OlapDirectories(File root) {
        // The root is kept as given. OlapDirectoriesResolved.create makes it absolute and
        // normalized.
        this.root = root;
    }

    public File getRoot() {
        return root;
    }
}
