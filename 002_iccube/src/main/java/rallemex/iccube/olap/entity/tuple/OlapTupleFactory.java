/*
 * Creates tuples only after checking that the member count equals the dimensionality's
 * cardinality. It copies the member array so each tuple owns its members.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.Arrays;

public final class OlapTupleFactory {

    private OlapTupleFactory() {
    }

    /**
     * A tuple of these members (copied), one per hierarchy of the dimensionality.
     */
    public static OlapTuple instance(OlapTupleDimensionality dimensionality, OlapMember... members) {
        // For example, two members given for a dimensionality of one hierarchy throw
        // IllegalArgumentException, and the message names the count and the dimensionality.
        if (members.length != dimensionality.cardinality()) {
            throw new IllegalArgumentException("internal error: " + members.length + " member(s) for " + dimensionality);
        }
        return new OlapTuple(dimensionality, Arrays.copyOf(members, members.length));
    }

    public static OlapTuple instance(OlapMember member) {
        // Builds a new one-hierarchy dimensionality from the member's own hierarchy, so the count
        // check passes. Each call makes its own dimensionality object.
        return instance(new OlapTupleDimensionality(java.util.List.of(member.getHierarchy())), member);
    }
}
