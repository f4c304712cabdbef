/*
 * Holds the ordered hierarchies that give each member position of a tuple its hierarchy.
 * cardinality is the number of positions, and OlapTupleFactory checks member counts against it.
 * Equality and hashing follow the hierarchy list, so two instances built from equal lists are
 * equal.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

import java.util.List;

/**
 * The hierarchies of the tuples of a set, in order.
 */
public final class OlapTupleDimensionality implements S_TupleDimensionalityDef {

    private final List<OlapHierarchy> hierarchies;

    public OlapTupleDimensionality(List<OlapHierarchy> hierarchies) {
        // The copy is unmodifiable, which lets getHierarchies return it directly without callers
        // being able to reorder positions.
        this.hierarchies = List.copyOf(hierarchies);
    }

    public List<OlapHierarchy> getHierarchies() {
        return hierarchies;
    }

    public OlapHierarchy getHierarchy(int position) {
        return hierarchies.get(position);
    }

    @Override
    public int cardinality() {
        return hierarchies.size();
    }

    @Override
    public int getHierarchyIndex(int position) {
        // Maps a tuple position to that hierarchy's own dimensionality index. A position outside 0
        // to cardinality-1 makes get throw IndexOutOfBoundsException.
        return hierarchies.get(position).getTupleDimensionalityIndex();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OlapTupleDimensionality dimensionality && hierarchies.equals(dimensionality.hierarchies);
    }

    @Override
    public int hashCode() {
        return hierarchies.hashCode();
    }

    @Override
    public String toString() {
        return hierarchies.toString();
    }
}
