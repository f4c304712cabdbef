package rallemex.iccube.cluster.node.backup;

/**
 * The context of a backup of the fact pages: the files written.
 */
public class N_BackupContext {

    /**
     * Starts at zero and grows by one per written file. It is never reset.
     */
    private int fileCount;

    public void onFileWritten() {
        fileCount++;
    }

    public int getFileCount() {
        return fileCount;
    }
}
