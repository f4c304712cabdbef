package rallemex.iccube.cluster.shared.schema;

import java.util.BitSet;

/**
 * A set of hierarchies, by tuple dimensionality index (e.g. those indexing a measure group).
 */
public class S_HierarchyDimensionality {

    private final BitSet hierarchies = new BitSet();

    public S_HierarchyDimensionality(int... hierarchyIndexes) {
        // Duplicates collapse into one bit, and a negative index throws.
        for (int index : hierarchyIndexes) {
            hierarchies.set(index);
        }
    }

    public boolean hasHierarchy(int hierarchyIndex) {
        // Any index never set, including one past the highest, gives false.
        return hierarchies.get(hierarchyIndex);
    }

    public int[] toArray() {
        // The result is ascending with no duplicates: (3, 1, 3) gives [1, 3].
        return hierarchies.stream().toArray();
    }

    @Override
    public String toString() {
        return hierarchies.toString();
    }
}
