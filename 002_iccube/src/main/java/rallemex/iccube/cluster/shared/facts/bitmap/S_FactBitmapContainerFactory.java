package rallemex.iccube.cluster.shared.facts.bitmap;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * Creates the bitmaps that hold the fact rows of the members.
 */
public class S_FactBitmapContainerFactory {

    public MutableRoaringBitmap create() {
        // Returns a new empty bitmap on each call, and the caller owns it.
        return new MutableRoaringBitmap();
    }
}
