/*
 * Accepts a tuple only if it equals one of the tuples given at construction.
 */
package rallemex.iccube.olap.eval.subselect.dimension;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Set;

/**
 * The tuples a sub-select keeps of its cube.
 */
public class OlapSubSelectTupleFilter {

    private final Set<OlapTuple> tuples;

    public OlapSubSelectTupleFilter(Set<OlapTuple> tuples) {
        // Set.copyOf takes an unmodifiable copy, so later edits to the caller's set change
        // nothing; a null element throws NullPointerException.
        this.tuples = Set.copyOf(tuples);
    }

    public boolean accept(OlapTuple tuple) {
        return tuples.contains(tuple);
    }
}
