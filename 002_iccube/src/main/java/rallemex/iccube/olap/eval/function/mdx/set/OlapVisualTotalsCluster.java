package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

/**
 * The visible tuples whose totals a VisualTotals computes.
 */
public record OlapVisualTotalsCluster(List<OlapTuple> visibleTuples) {
}
