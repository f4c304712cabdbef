package rallemex.iccube.olap.entity.set;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

/**
 * The empty set written as the symbol '∅': neutral in a crossjoin or a union.
 */
public final class OlapNeutralTupleSet extends OlapTupleSet<OlapTuple> {

    /**
     * Sole instance; CrossJoin tests for this type to return the other operand.
     */
    public static final OlapNeutralTupleSet INSTANCE = new OlapNeutralTupleSet();

    private OlapNeutralTupleSet() {
        super(null, List.of());
    }
}
