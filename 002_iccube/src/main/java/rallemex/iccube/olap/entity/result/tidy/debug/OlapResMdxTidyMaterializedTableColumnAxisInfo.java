package rallemex.iccube.olap.entity.result.tidy.debug;

/**
 * The axis a column of a tidy table comes from: 0 (columns) for a cells column, whose tuple is one
 * tuple of axis 0; the axis of its members for a members column.
 */
public class OlapResMdxTidyMaterializedTableColumnAxisInfo {
    private final int axisIdx;

    public OlapResMdxTidyMaterializedTableColumnAxisInfo(int axisIdx) {
        this.axisIdx = axisIdx;
    }

    public int getAxisIdx() {
        return axisIdx;
    }
}
