package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

/**
 * Every fact row: no restriction. Its rows are not known here, so apply reports that the callback
 * stopped (there are facts).
 */
public final class OlapFactsBitmapRoaringBufferOne extends OlapFactsBitmapRoaringBuffer {

    public static final OlapFactsBitmapRoaringBufferOne INSTANCE = new OlapFactsBitmapRoaringBufferOne();

    private OlapFactsBitmapRoaringBufferOne() {
        super(null);
    }

    @Override
    public boolean isOne() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Never empty, even though the bitmap it wraps holds no row.
        return false;
    }

    @Override
    public boolean apply(OlapBitmapCallback callback) {
        // Returns false without calling the callback, so a no-empty check still finds facts.
        return false;
    }
}
