package rallemex.iccube.cluster.shared.schema;

import java.util.List;

/**
 * A sub-cube of a request: the tuples a sub-select keeps.
 */
public record S_RequestSubCubeDef(List<S_FactTupleDef> tuples) {
}
