/*
 * Wraps a tuple list without copying it, so later changes to that list show through get and size.
 * It also tells whether the list holds measures only.
 */
package rallemex.iccube.cluster.shared.schema;

import java.util.List;

/**
 * A list of tuples sent to the fact storage.
 */
public class S_FactTuplesDef_ implements S_FactTuplesDef {

    private final List<? extends S_FactTupleDef> tuples;

    public S_FactTuplesDef_(List<? extends S_FactTupleDef> tuples) {
        this.tuples = tuples;
    }

    @Override
    public S_FactTupleDef get(int index) {
        return tuples.get(index);
    }

    @Override
    public int size() {
        return tuples.size();
    }

    @Override
    public boolean isMemberMeasureList() {
        // With no tuple the answer is false, so an empty list is never taken for a measure list.
        if (tuples.isEmpty()) {
            return false;
        }
        // A one-element array lets the lambda AND each member's test into a value the loop can
        // read; it is never reset, so once false it stays false.
        boolean[] measures = {true};
        for (S_FactTupleDef tuple : tuples) {
            tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> measures[0] &= memberType == S_FactTupleDef.MemberType.MEASURE);
            // A tuple qualifies only if all its members are measures and its dimensionality holds
            // one hierarchy; e.g. a tuple of one measure and one standard member fails the first
            // test.
            if (!measures[0] || tuple.getClusterTupleDimensionality().cardinality() != 1) {
                return false;
            }
        }
        return true;
    }
}
