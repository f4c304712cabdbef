package rallemex.iccube.cluster.shared.schema;

/**
 * The members an incremental load added to a dimension between existing ones (the schema files
 * load no increment).
 */
public class S_HollowUpdate {
}
