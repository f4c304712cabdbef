package rallemex.common.fs;

import rallemex.common.exception.CdRuntimeException;

import java.io.File;

/**
 * A file system rooted at a directory.
 */
public class CdVFileSystem {

    private final File root;

    /**
     * The root is kept as given and is not checked here.
     */
    public CdVFileSystem(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    /**
     * @param name what the directory is for (shown in the error)
     * @return the directory, once checked it exists as a directory
     */
    public static File assertDirectory(String name, File directory) {
        // Also fails when the path exists but is a file. The message shows the absolute path so
        // that a relative path can be traced.
        if (!directory.isDirectory()) {
            throw new CdRuntimeException("Missing " + name + " directory: [" + directory.getAbsolutePath() + "]");
        }
        return directory;
    }
}
