/*
 * Factories for the AND and OR combiners of fact bitmaps: each call returns a new anonymous
 * subclass of the roaring AND combiner or a new roaring OR combiner.
 */
package rallemex.iccube.olap.index.bitmap.facts;

import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOrTor;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

public final class OlapFactsBitmapAggregation {

    private OlapFactsBitmapAggregation() {
    }

    public static IFactsBitmapAndTor facts_createBitmapAndTor() {
        return new OlapAbstractAndtor() {
        };
    }

    public static IFactsBitmapOrTor facts_createBitmapOrTor() {
        return new OlapFactsBitmapRoaringBufferOrTor();
    }
}
