package rallemex.iccube.olap.entity.member;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.level.OlapLevel;

import java.util.List;

/**
 * A measure whose value is the vector of the values of its component measures.
 */
public class OlapMeasureVectorMember extends OlapMeasureMember {

    private final List<OlapMeasureMember> components;

    public OlapMeasureVectorMember(OlapLevel level, String name, int index, String measureGroupName, List<OlapMeasureMember> components) {
        // It has no column of its own, hence column index -1 and SUM aggregation.
        super(level, name, index, measureGroupName, OlapAggregationType.SUM, -1);
        // Copied, so later changes to the caller's list do not alter the components.
        this.components = List.copyOf(components);
    }

    public List<OlapMeasureMember> getComponents() {
        return components;
    }
}
