package org.roaringbitmap.buffer;

import java.util.function.IntPredicate;

import org.roaringbitmap.PeekableIntIterator;

/**
 * Stand-in for a class of a patched RoaringBitmap that can't be had: walks the rows of an AND of
 * bitmaps through a callback, done by the served BufferFastAggregation and bitmap iteration.
 * <p>
 * The callback answers true to go on with the next row and false to stop; applyAnd answers true
 * when every row was gone through (the callback never stopped), false when it stopped.
 */
public final class RoaringBufferFastAggregation {

    private RoaringBufferFastAggregation() {
    }

    public static boolean applyAnd(ImmutableRoaringBitmap[] bitmaps, IntPredicate callback) {
        if (bitmaps.length == 0) {
            return true;
        }
        return applyAll(bitmaps.length == 1 ? bitmaps[0] : BufferFastAggregation.and(bitmaps), callback);
    }

    private static boolean applyAll(ImmutableRoaringBitmap bitmap, IntPredicate callback) {
        PeekableIntIterator rows = bitmap.getIntIterator();
        while (rows.hasNext()) {
            if (!callback.test(rows.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The AND of a constant bitmap with one bitmap after the other (e.g. a global filter with the
     * bitmap of each tuple of a crossjoin).
     */
    public static class QuickForCjNonEmpty {

        private final ImmutableRoaringBitmap constant;

        public QuickForCjNonEmpty(ImmutableRoaringBitmap constant) {
            this.constant = constant;
        }

        public boolean applyAnd(ImmutableRoaringBitmap bitmap, IntPredicate callback) {
            return applyAll(ImmutableRoaringBitmap.and(constant, bitmap), callback);
        }
    }
}
