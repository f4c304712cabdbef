package rallemex.iccube.olap.index.bitmap.facts;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

/**
 * The fact rows of a member (or of an aggregation of members). A zero bitmap stands for no facts
 * at all, a one bitmap for every fact (no restriction).
 */
public abstract class OlapFactsBitmap {

    /**
     * Zero and one are markers: test them before reading rows, because a one bitmap can't list its
     * rows.
     */
    public abstract boolean isZero();

    public abstract boolean isOne();

    /**
     * A one bitmap is never empty, even though it lists no rows.
     */
    public abstract boolean isEmpty();

    public boolean isNoEmpty() {
        return !isEmpty();
    }

    /**
     * Calls the callback for each row until it answers false.
     *
     * @return true when every row was gone through, false when the callback stopped
     */
    public abstract boolean apply(OlapBitmapCallback callback);
}
