/*
 * Feeds an aggregator the values of a vector measure, one column per component measure: a column
 * number selects a component, which gives both the fact column read by the inherited forEachValue
 * and its own aggregation type. Only the component list is kept from the arguments; the GF
 * context, overwritten hierarchies, visual totals and sub-cubes are not used.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The values of each component measure of a vector measure on the facts of a tuple.
 */
public class N_MeasureVectorTupleAggregatorHelper extends N_AggregatorHelper {

    /**
     * Component measures in vector order; column number n maps to components.get(n), so
     * getColumnCount is their number.
     */
    private final List<OlapMeasureMember> components;

    public N_MeasureVectorTupleAggregatorHelper(N_MdxRequestContext context, GFContext gfContext,
                                                N_MeasureGroup measureGroup, S_FactTupleDef tupleDef,
                                                OlapMeasureVectorMember measure,
                                                @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                @Nullable S_VisualTotalsDef visualTotals,
                                                @Nullable List<S_RequestSubCubeDef> subCubes) {
        super(context, measureGroup, tupleDef);
        this.components = measure.getComponents();
    }

    @Override
    public int getColumnCount() {
        return components.size();
    }

    @Override
    public OlapAggregationType getAggregationType(int column) {
        return components.get(column).getAggregationType();
    }

    @Override
    protected int getColumnIndex(int column) {
        // A column number at or beyond the component count fails with IndexOutOfBoundsException;
        // the returned index is the page column read by forEachValue.
        return components.get(column).getColumnIndex();
    }
}
