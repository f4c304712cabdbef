package rallemex.iccube.cluster.shared.schema;

/**
 * The hierarchies of a tuple, as the fact storage sees them (by tuple dimensionality index).
 */
public interface S_TupleDimensionalityDef {

    /**
     * The number of hierarchies.
     */
    int cardinality();

    /**
     * The schema index of the hierarchy at this position.
     */
    int getHierarchyIndex(int position);
}
