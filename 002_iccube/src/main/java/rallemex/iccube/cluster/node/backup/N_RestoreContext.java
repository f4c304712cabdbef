package rallemex.iccube.cluster.node.backup;

/**
 * The context of a restore of the fact pages: the files read.
 */
public class N_RestoreContext {

    /**
     * Starts at zero and grows by one per read file. It is never reset.
     */
    private int fileCount;

    public void onFileRead() {
        fileCount++;
    }

    public int getFileCount() {
        return fileCount;
    }
}
