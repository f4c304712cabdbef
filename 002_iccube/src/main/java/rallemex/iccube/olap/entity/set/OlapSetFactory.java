/*
 * Builds tuple sets: an empty set whose dimensionality is null, or a set of given tuples with a
 * given dimensionality. Both return new plain OlapTupleSet objects, never
 * OlapNeutralTupleSet.INSTANCE.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.List;

public final class OlapSetFactory {

    private OlapSetFactory() {
    }

    public static OlapTupleSet<OlapTuple> empty() {
        // This empty set is not the neutral ∅. CrossJoin returns an empty set when either side is
        // this kind of set.
        return new OlapTupleSet<>(null, List.of());
    }

    public static OlapTupleSet<OlapTuple> create(OlapTupleDimensionality dimensionality, List<OlapTuple> tuples) {
        return new OlapTupleSet<>(dimensionality, tuples);
    }
}
