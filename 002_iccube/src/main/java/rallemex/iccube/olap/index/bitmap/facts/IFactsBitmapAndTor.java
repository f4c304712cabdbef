package rallemex.iccube.olap.index.bitmap.facts;

import org.jetbrains.annotations.Nullable;

/**
 * ANDs fact bitmaps; a null or one bitmap restricts nothing and is not counted as an add.
 */
public interface IFactsBitmapAndTor {

    /**
     * A zero bitmap makes the result empty, whatever else is added.
     */
    void add(@Nullable OlapFactsBitmap bitmap);

    /**
     * True while no restricting bitmap was added.
     */
    boolean noAdds();

    /**
     * True when the AND holds at least one row (always with no add).
     */
    boolean isNoEmpty();

    /**
     * Zero once a zero was added, one when nothing restricting was.
     */
    OlapFactsBitmap facts_asBitmap();

    /**
     * Forgets the bitmaps added, for the next AND.
     */
    void clear();
}
