/*
 * Takes a snapshot of a tuple by running its forEach once and storing each call's arguments. Later
 * forEach calls replay the same members in the same order without going back to the source tuple.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of a tuple sent to the fact storage (e.g. the filter members of a crossjoin reduction).
 */
public class S_FactTupleDef_ implements S_FactTupleDef {

    private record Entry(MemberType memberType, int iHierarchyIndex, int hierarchyIndex, int memberIndex, OlapMember info) {
    }

    /**
     * Filled only by the constructor, in the source tuple's forEach order.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final S_TupleDimensionalityDef dimensionality;

    public S_FactTupleDef_(S_FactTupleDef tuple) {
        // The entries are new, but each member object is kept by reference, not copied.
        tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> entries.add(new Entry(memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info)));
        this.dimensionality = tuple.getClusterTupleDimensionality();
    }

    @Override
    public void forEach(MemberCallback callback) {
        for (Entry entry : entries) {
            callback.accept(entry.memberType(), entry.iHierarchyIndex(), entry.hierarchyIndex(), entry.memberIndex(), entry.info());
        }
    }

    @Override
    public S_TupleDimensionalityDef getClusterTupleDimensionality() {
        return dimensionality;
    }
}
