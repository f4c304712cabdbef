package rallemex.iccube.olap.entity.member;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.level.OlapLevel;

/**
 * A measure: a member of the Measures dimension whose values are the facts of its measure group,
 * aggregated by its aggregation type.
 */
public class OlapMeasureMember extends OlapMember {

    private final String measureGroupName;
    private final OlapAggregationType aggregationType;
    /**
     * The column position of the measure within its measure group.
     */
    private final int columnIndex;

    /**
     * @param columnIndex the position of the measure's column in its measure group
     */
    public OlapMeasureMember(OlapLevel level, String name, int index, String measureGroupName,
                             OlapAggregationType aggregationType, int columnIndex) {
        // A measure has no parent, and its key is its name, so both &[name] and [name] match it.
        super(level, null, name, name, index);
        this.measureGroupName = measureGroupName;
        this.aggregationType = aggregationType;
        this.columnIndex = columnIndex;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }

    public OlapAggregationType getAggregationType() {
        return aggregationType;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    @Override
    public boolean isMeasure() {
        return true;
    }
}
