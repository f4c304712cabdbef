package rallemex.iccube.olap.util;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

/**
 * Whether the members of a tuple exist together.
 */
public final class OlapExistHelper {

    private OlapExistHelper() {
    }

    /**
     * Members of one hierarchy exist together when they lie on one path of the hierarchy (one is
     * the other or one of its descendants). The schema relates the hierarchies of a dimension by
     * nothing else, so members of different hierarchies always exist together.
     */
    public static boolean exists(OlapTuple tuple) {
        // An empty or single-member tuple always exists.
        for (int i = 0; i < tuple.getMemberCount(); i++) {
            OlapMember member = tuple.getMember(i);
            for (int j = i + 1; j < tuple.getMemberCount(); j++) {
                OlapMember other = tuple.getMember(j);
                // Hierarchies are compared by identity, and each pair is checked once (j > i). For
                // example, 4 members take 6 checks.
                if (member.getHierarchy() == other.getHierarchy()
                        && !member.isSelfOrDescendantOf(other) && !other.isSelfOrDescendantOf(member)) {
                    return false;
                }
            }
        }
        return true;
    }
}
