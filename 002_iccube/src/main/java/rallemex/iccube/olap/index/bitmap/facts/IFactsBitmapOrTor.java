package rallemex.iccube.olap.index.bitmap.facts;

import org.jetbrains.annotations.Nullable;

/**
 * ORs fact bitmaps.
 */
public interface IFactsBitmapOrTor {

    /**
     * Accepts a null bitmap.
     */
    void add(@Nullable OlapFactsBitmap bitmap);

    /**
     * True while no bitmap was added.
     */
    boolean noAdds();

    /**
     * The OR of every bitmap added so far.
     */
    OlapFactsBitmap facts_asBitmap();
}
