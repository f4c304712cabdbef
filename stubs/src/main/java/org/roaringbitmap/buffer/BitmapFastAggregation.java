package org.roaringbitmap.buffer;

/**
 * Stand-in for a class of a patched RoaringBitmap that can't be had: the fast aggregations the
 * engine calls, done by the served BufferFastAggregation.
 */
public final class BitmapFastAggregation {

    private BitmapFastAggregation() {
    }

    public static MutableRoaringBitmap and(ImmutableRoaringBitmap... bitmaps) {
        return BufferFastAggregation.and(bitmaps);
    }

    public static MutableRoaringBitmap or(ImmutableRoaringBitmap... bitmaps) {
        return BufferFastAggregation.or(bitmaps);
    }
}
