/*
 * Aggregates one measure column over the fact rows of a tuple. The column count is fixed at one,
 * so every column asked for maps to the same aggregation type and fact column. It also builds a
 * member filter that searches the fact pages of the measure group. In each page it intersects the
 * tuple's rows with the member's rows and checks the result against the measure column.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The values of one measure on the facts of a tuple.
 */
public class N_RegularTupleAggregatorHelper extends N_AggregatorHelper {

    /**
     * Shared by every column number asked for, since the helper exposes a single column.
     */
    private final OlapAggregationType aggregationType;
    /**
     * Position of the measure's value column in each fact page; also used by the non-empty filter
     * through page.getColumn.
     */
    private final int columnIndex;

    public N_RegularTupleAggregatorHelper(N_MdxRequestContext context, GFContext gfContext,
                                          N_MeasureGroup measureGroup, S_FactTupleDef tupleDef,
                                          OlapMeasureMember measure,
                                          @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                          @Nullable S_VisualTotalsDef visualTotals,
                                          @Nullable List<S_RequestSubCubeDef> subCubes) {
        this(context, measureGroup, tupleDef, measure.getAggregationType(), measure.getColumnIndex());
    }

    N_RegularTupleAggregatorHelper(N_MdxRequestContext context, N_MeasureGroup measureGroup, S_FactTupleDef tupleDef,
                                   OlapAggregationType aggregationType, int columnIndex) {
        super(context, measureGroup, tupleDef);
        this.aggregationType = aggregationType;
        this.columnIndex = columnIndex;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public OlapAggregationType getAggregationType(int column) {
        return aggregationType;
    }

    @Override
    protected int getColumnIndex(int column) {
        // The column argument plays no part because getColumnCount is 1, so any value maps to the
        // measure's column.
        return columnIndex;
    }

    /**
     * Keeps the members that, with the tuple, have a fact row where the measure holds a value.
     */
    public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter() {
        return member -> {
            // Pages are tried in order, and the first one that passes ends the search; a group
            // with no page keeps no member.
            for (N_FactPage page : measureGroup.getFactPages()) {
                // A new combiner per page, so the rows of one page are never intersected with the
                // rows of another.
                IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
                andTor.add(page.getRows(tupleDef));
                // Calculated members and measures have no row bitmap, so for them only the tuple's
                // rows are tested.
                if (!member.isCalculated() && !member.isMeasure()) {
                    andTor.add(page.getForRead(member.getHierarchy().getTupleDimensionalityIndex(), member.getIndex()));
                }
                // The callback gets this page's measure column, and a false result from apply
                // keeps the member.
                if (!andTor.facts_asBitmap().apply(new IBaseFastNoEmpty.NoEmptyCallBackWithMeasures(List.of(page.getColumn(columnIndex))))) {
                    return true;
                }
            }
            return false;
        };
    }
}
