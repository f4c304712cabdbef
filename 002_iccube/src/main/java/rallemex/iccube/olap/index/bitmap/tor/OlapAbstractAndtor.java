/*
 * Collects roaring bitmaps and ANDs them on demand: a one bitmap adds nothing, a zero bitmap
 * forces an empty result, and clear resets the combiner for the next AND.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOne;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferZero;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.BitmapFastAggregation;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;

/**
 * ANDs roaring fact bitmaps.
 */
public abstract class OlapAbstractAndtor implements IFactsBitmapAndTor {

    private final List<ImmutableRoaringBitmap> bitmaps = new ArrayList<>();
    /**
     * Set by any zero bitmap and kept until clear, so the result stays zero whatever else is
     * added.
     */
    private boolean isZero;

    @Override
    public void add(@Nullable OlapFactsBitmap bitmap) {
        if (bitmap == null || bitmap.isOne()) {
            return;
        }
        if (bitmap.isZero()) {
            isZero = true;
        }
        // Any bitmap reaching here must be an OlapFactsBitmapRoaringBuffer, or the cast throws
        // ClassCastException; a zero bitmap is stored as well, so noAdds turns false.
        bitmaps.add(((OlapFactsBitmapRoaringBuffer) bitmap).asRoaring());
    }

    @Override
    public boolean noAdds() {
        return bitmaps.isEmpty();
    }

    @Override
    public boolean isNoEmpty() {
        if (isZero) {
            return false;
        }
        // Picks the cheapest test by count: none means no restriction, one is checked directly,
        // two use intersects without building the AND, and more build it. For example, {1,2,5} and
        // {2,5,9} intersect, so the answer is true.
        return switch (bitmaps.size()) {
            case 0 -> true;
            case 1 -> !bitmaps.getFirst().isEmpty();
            case 2 -> ImmutableRoaringBitmap.intersects(bitmaps.get(0), bitmaps.get(1));
            default -> !BitmapFastAggregation.and(bitmaps.toArray(ImmutableRoaringBitmap[]::new)).isEmpty();
        };
    }

    @Override
    public OlapFactsBitmap facts_asBitmap() {
        if (isZero) {
            return OlapFactsBitmapRoaringBufferZero.INSTANCE;
        }
        if (bitmaps.isEmpty()) {
            return OlapFactsBitmapRoaringBufferOne.INSTANCE;
        }
        // A single bitmap is wrapped as it is, without an AND; {1,2,5} AND {2,5,9} gives {2,5}.
        return new OlapFactsBitmapRoaringBuffer(bitmaps.size() == 1 ? bitmaps.getFirst() : BitmapFastAggregation.and(bitmaps.toArray(ImmutableRoaringBitmap[]::new)));
    }

    @Override
    public void clear() {
        bitmaps.clear();
        isZero = false;
    }

    /**
     * Stops at the first row: a bitmap that holds a row is not empty.
     */
    public static final class NoEmptyCallBack implements OlapBitmapCallback {

        public static final NoEmptyCallBack INSTANCE = new NoEmptyCallBack();

        private NoEmptyCallBack() {
        }

        @Override
        public boolean test(int row) {
            // Answering false at the first row makes apply return false exactly when a roaring
            // bitmap holds a row.
            return false;
        }
    }
}
