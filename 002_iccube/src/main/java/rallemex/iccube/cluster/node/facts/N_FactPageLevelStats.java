package rallemex.iccube.cluster.node.facts;

/**
 * The bitmaps of a level of a fact page: how many and their total size in bytes.
 */
public class N_FactPageLevelStats {

    private int bitmapCount;
    /**
     * A long, so summing many bitmap sizes does not overflow as an int would.
     */
    private long sizeInBytes;

    public void add(long bitmapSizeInBytes) {
        bitmapCount++;
        sizeInBytes += bitmapSizeInBytes;
    }

    public int getBitmapCount() {
        return bitmapCount;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }
}
