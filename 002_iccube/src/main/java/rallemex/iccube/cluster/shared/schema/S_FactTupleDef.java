package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.member.OlapMember;

/**
 * A tuple as the fact storage sees it: one member per hierarchy, each by its hierarchy index and
 * its member index.
 */
public interface S_FactTupleDef {

    /**
     * Calls the callback for each member of the tuple, in order.
     */
    void forEach(MemberCallback callback);

    /**
     * Its cardinality is the number of hierarchies in the tuple.
     */
    S_TupleDimensionalityDef getClusterTupleDimensionality();

    /**
     * STANDARD members have facts (a bitmap of rows); measures and calculated members have none.
     */
    enum MemberType {
        STANDARD,
        MEASURE,
        CALCULATED;

        public boolean isStandard() {
            // Only STANDARD members contribute a row bitmap to a fact lookup.
            return this == STANDARD;
        }

        public static MemberType of(OlapMember member) {
            // The calculated test comes first, so a calculated measure counts as CALCULATED, not
            // MEASURE.
            return member.isCalculated() ? CALCULATED : member.isMeasure() ? MEASURE : STANDARD;
        }
    }

    @FunctionalInterface
    interface MemberCallback {
        /**
         * @param iHierarchyIndex the position of the member in the tuple
         * @param hierarchyIndex  the schema index of its hierarchy (tuple dimensionality index)
         * @param memberIndex     its index in its hierarchy
         * @param info            the member itself
         */
        void accept(MemberType memberType, int iHierarchyIndex, int hierarchyIndex, int memberIndex, OlapMember info);
    }
}
