/*
 * Marks no facts: isZero is true, and the inherited empty bitmap makes isEmpty true and apply
 * return true without calling the callback.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

/**
 * No fact row at all.
 */
public final class OlapFactsBitmapRoaringBufferZero extends OlapFactsBitmapRoaringBuffer {

    public static final OlapFactsBitmapRoaringBufferZero INSTANCE = new OlapFactsBitmapRoaringBufferZero();

    private OlapFactsBitmapRoaringBufferZero() {
        super(null);
    }

    @Override
    public boolean isZero() {
        return true;
    }
}
