package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.member.OlapMember;

/**
 * The members a role (or a request) may see.
 */
public interface OlapMemberFilter {

    /**
     * True when the member may be seen.
     */
    boolean accept(OlapMember member);
}
