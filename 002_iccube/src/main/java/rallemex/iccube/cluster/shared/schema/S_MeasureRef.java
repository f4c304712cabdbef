package rallemex.iccube.cluster.shared.schema;

/**
 * A measure, by the position of its column in its measure group.
 */
public record S_MeasureRef(int columnIndex) {
}
