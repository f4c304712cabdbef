package rallemex.iccube.olap.entity.member;

import rallemex.iccube.olap.entity.level.OlapLevel;

/**
 * A calculated measure defined by a user (not stored in the facts).
 */
public class OlapUserMeasureMember extends OlapMember {

    public OlapUserMeasureMember(OlapLevel level, String name, int index) {
        // No parent, and the key is the name. It is not an OlapMeasureMember, so getMeasureMembers
        // leaves it out.
        super(level, null, name, name, index);
    }

    @Override
    public boolean isCalculated() {
        return true;
    }

    @Override
    public boolean isMeasure() {
        return true;
    }
}
