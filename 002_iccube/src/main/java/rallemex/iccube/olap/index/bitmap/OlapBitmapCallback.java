package rallemex.iccube.olap.index.bitmap;

import java.util.function.IntPredicate;

/**
 * Called for each fact row of a bitmap: answers true to go on with the next row, false to stop.
 */
@FunctionalInterface
public interface OlapBitmapCallback extends IntPredicate {
}
