package rallemex.iccube.olap.index.bitmap.facts.roaring;

/**
 * The empty bitmap, e.g. the OR of nothing.
 */
public final class OlapFactsBitmapRoaringBufferEmpty extends OlapFactsBitmapRoaringBuffer {

    public static final OlapFactsBitmapRoaringBufferEmpty INSTANCE = new OlapFactsBitmapRoaringBufferEmpty();

    private OlapFactsBitmapRoaringBufferEmpty() {
        // Keeps isZero false: empty is not the zero marker, though both hold no row.
        super(null);
    }
}
