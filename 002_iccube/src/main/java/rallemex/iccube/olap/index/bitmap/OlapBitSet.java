package rallemex.iccube.olap.index.bitmap;

import java.util.BitSet;

/**
 * A set of positions (e.g. of the tuples of a set).
 */
public class OlapBitSet extends BitSet {
}
