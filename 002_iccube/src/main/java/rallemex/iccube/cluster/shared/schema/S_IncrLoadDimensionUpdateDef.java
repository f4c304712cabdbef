package rallemex.iccube.cluster.shared.schema;

/**
 * The members an incremental load adds to a dimension, by hierarchy index and new member count.
 */
public record S_IncrLoadDimensionUpdateDef(int hierarchyIndex, int memberCount) {
}
