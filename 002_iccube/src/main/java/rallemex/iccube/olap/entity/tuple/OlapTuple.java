/*
 * Represents one tuple as a fixed array of members, one per position of its dimensionality, and
 * exposes them by position. Equality and hashing look only at the member array. Two tuples with
 * the same members in the same order are therefore equal, whatever dimensionality object each one
 * carries. The constructor is package-private, so tuples come from OlapTupleFactory, which checks
 * the member count and copies the array.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A tuple: one member per hierarchy of its dimensionality.
 */
public class OlapTuple extends OlapNonScalarEntity implements S_FactTupleDef {

    private final OlapTupleDimensionality dimensionality;
    private final OlapMember[] members;

    /**
     * Stores the array as given, without copying. OlapTupleFactory hands over a fresh copy, so the
     * tuple does not share its array with callers.
     */
    OlapTuple(OlapTupleDimensionality dimensionality, OlapMember[] members) {
        this.dimensionality = dimensionality;
        this.members = members;
    }

    public OlapTupleDimensionality getTupleDimensionality() {
        return dimensionality;
    }

    public int getMemberCount() {
        return members.length;
    }

    public OlapMember getMember(int position) {
        return members[position];
    }

    /**
     * Copies the members into the array, the first one at position pos.
     */
    public void addMembersInArray(OlapMember[] array, int pos) {
        // The target array needs members.length free slots starting at pos. Otherwise
        // System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(members, 0, array, pos, members.length);
    }

    public boolean isCalculated() {
        // With zero members this is false, and isAll below is true, as anyMatch and allMatch
        // behave on an empty stream.
        return Arrays.stream(members).anyMatch(OlapMember::isCalculated);
    }

    /**
     * True when every member is the All member of its hierarchy.
     */
    public boolean isAll() {
        return Arrays.stream(members).allMatch(OlapMember::isAll);
    }

    @Override
    public void forEach(MemberCallback callback) {
        for (int pos = 0; pos < members.length; pos++) {
            OlapMember member = members[pos];
            // For each position in tuple order, passes the callback: the member's type, the
            // position, its hierarchy's dimensionality index, the member's index and the member
            // itself.
            callback.accept(MemberType.of(member), pos, member.getHierarchy().getTupleDimensionalityIndex(), member.getIndex(), member);
        }
    }

    @Override
    public OlapTupleDimensionality getClusterTupleDimensionality() {
        return dimensionality;
    }

    @Override
    public String getFriendlyTypeName() {
        return "tuple";
    }

    @Override
    public boolean equals(Object other) {
        // The dimensionality is ignored here. hashCode uses the same array, so equal tuples hash
        // alike.
        return other instanceof OlapTuple tuple && Arrays.equals(members, tuple.members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        return Arrays.stream(members).map(OlapMember::toString).collect(Collectors.joining(", ", "(", ")"));
    }
}
