package rallemex.iccube.cluster.shared.schema;

/**
 * A measure group, by cube and name.
 */
public record S_MeasureGroupRef(String cubeName, String measureGroupName) {
}
