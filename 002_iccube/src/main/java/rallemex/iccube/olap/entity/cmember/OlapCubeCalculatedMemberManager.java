/*
 * Holds a cube's calculated members in insertion order and hands out snapshots of them. User
 * measures are picked from the same list by type and by an optional filter.
 */
package rallemex.iccube.olap.entity.cmember;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The calculated members of a cube.
 */
public class OlapCubeCalculatedMemberManager {

    private final List<OlapMember> members = new ArrayList<>();

    public void add(OlapMember member) {
        members.add(member);
    }

    public List<OlapMember> getMembers() {
        // An immutable snapshot; members added later don't appear in it.
        return List.copyOf(members);
    }

    /**
     * A null filter keeps every user measure. The result keeps insertion order and is a new
     * mutable list.
     */
    public List<OlapUserMeasureMember> lookupUserMeasures(@Nullable OlapMemberFilter filter) {
        List<OlapUserMeasureMember> measures = new ArrayList<>();
        for (OlapMember member : members) {
            if (member instanceof OlapUserMeasureMember measure && (filter == null || filter.accept(measure))) {
                measures.add(measure);
            }
        }
        return measures;
    }
}
