package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.enums.OlapAggregationType;

/**
 * A measure as the fact storage sees it: its column and its aggregation.
 */
public record S_MeasureDef(String name, S_MeasureRef ref, OlapAggregationType aggregationType) {
}
