package rallemex.iccube.cluster.shared.schema;

import java.util.List;

/**
 * The visible tuples a visual total aggregates instead of all the children.
 */
public record S_VisualTotalsDef(List<S_FactTupleDef> visibleTuples) {
}
