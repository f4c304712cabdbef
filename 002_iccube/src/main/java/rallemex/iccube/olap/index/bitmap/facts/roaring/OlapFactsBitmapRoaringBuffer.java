/*
 * Wraps a roaring bitmap of fact row numbers behind the fact bitmap API, replacing null with a new
 * empty bitmap; the zero, one and empty singletons extend it.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.PeekableIntIterator;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * Fact rows held by a roaring bitmap; a null bitmap holds no row.
 */
public class OlapFactsBitmapRoaringBuffer extends OlapFactsBitmap {

    private final ImmutableRoaringBitmap bitmap;

    public OlapFactsBitmapRoaringBuffer(@Nullable ImmutableRoaringBitmap bitmap) {
        this.bitmap = bitmap != null ? bitmap : new MutableRoaringBitmap();
    }

    public ImmutableRoaringBitmap asRoaring() {
        // Returns the held bitmap itself; the AND combiner reads the roaring bitmap through this.
        return bitmap;
    }

    @Override
    public boolean isZero() {
        // Never zero or one here; only the subclasses override these.
        return false;
    }

    @Override
    public boolean isOne() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return bitmap.isEmpty();
    }

    @Override
    public boolean apply(OlapBitmapCallback callback) {
        // Visits rows in ascending order: with rows {3, 7} and a callback that answers false on 7,
        // test(3) and test(7) run and apply returns false.
        PeekableIntIterator rows = bitmap.getIntIterator();
        while (rows.hasNext()) {
            if (!callback.test(rows.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return bitmap.toString();
    }
}
