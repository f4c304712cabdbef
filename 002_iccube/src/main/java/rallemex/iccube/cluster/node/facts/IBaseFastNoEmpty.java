package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

import java.util.List;

/**
 * Tells whether members or tuples have facts.
 */
public interface IBaseFastNoEmpty {

    /**
     * True when nothing can ever have facts here.
     */
    default boolean isAlwaysZero() {
        return false;
    }

    /**
     * Stops at the first row where one of the measure columns holds a value: rows whose measures
     * are all null do not count as facts.
     */
    final class NoEmptyCallBackWithMeasures implements OlapBitmapCallback {

        private final List<OlapScalarEntityFactColumn> columns;

        public NoEmptyCallBackWithMeasures(List<OlapScalarEntityFactColumn> columns) {
            // A copy, so later changes to the caller's list do not change which columns are
            // tested.
            this.columns = List.copyOf(columns);
        }

        @Override
        public boolean test(int row) {
            for (OlapScalarEntityFactColumn column : columns) {
                if (!column.isNull(row)) {
                    // False stops the walk over the bitmap: one non-null measure on a row is
                    // enough.
                    return false;
                }
            }
            return true;
        }
    }
}
