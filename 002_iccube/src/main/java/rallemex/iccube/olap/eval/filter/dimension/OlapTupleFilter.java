package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

/**
 * The tuples a request may see.
 */
public interface OlapTupleFilter {

    /**
     * True when the tuple may be seen.
     */
    boolean accept(OlapTuple tuple);
}
