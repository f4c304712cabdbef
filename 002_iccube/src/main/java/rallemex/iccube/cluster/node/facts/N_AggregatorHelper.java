package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.function.DoubleConsumer;

/**
 * Gives an aggregator the values of a tuple: for each of its columns, the non-null values of the
 * measure on the fact rows of the tuple, page after page.
 */
public abstract class N_AggregatorHelper {

    protected final N_MdxRequestContext context;
    protected final N_PartitionedMeasureGroup measureGroup;
    protected final S_FactTupleDef tupleDef;

    protected N_AggregatorHelper(N_MdxRequestContext context, N_MeasureGroup measureGroup, S_FactTupleDef tupleDef) {
        this.context = context;
        // Only partitioned groups are accepted: any other N_MeasureGroup fails here with a
        // ClassCastException.
        this.measureGroup = (N_PartitionedMeasureGroup) measureGroup;
        this.tupleDef = tupleDef;
    }

    /**
     * The aggregation of the first (for a regular measure, the only) column.
     */
    public OlapAggregationType getAggregationType() {
        return getAggregationType(0);
    }

    public abstract int getColumnCount();

    public abstract OlapAggregationType getAggregationType(int column);

    protected abstract int getColumnIndex(int column);

    public void forEachValue(int column, DoubleConsumer consumer) {
        // Maps the helper's column to the page's value column, the same index in every page.
        int columnIndex = getColumnIndex(column);
        for (N_FactPage page : measureGroup.getFactPages()) {
            // Checked once per page, so a cancelled request stops between pages, never partway
            // through one.
            context.assertNotCancelling("aggregating " + measureGroup.getName());
            OlapFactsBitmap rows = page.getRows(tupleDef);
            OlapScalarEntityFactColumn values = page.getColumn(columnIndex);
            rows.apply(row -> {
                // Null values are skipped, not passed on as zero; returning true keeps walking to
                // the last row.
                if (!values.isNull(row)) {
                    consumer.accept(values.get(row));
                }
                return true;
            });
        }
    }
}
