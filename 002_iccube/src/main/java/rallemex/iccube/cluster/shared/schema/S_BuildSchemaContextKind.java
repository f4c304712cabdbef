package rallemex.iccube.cluster.shared.schema;

/**
 * Why a schema is built: a full load of its facts, or an incremental load adding facts.
 */
public enum S_BuildSchemaContextKind {
    FULL_LOAD,
    /**
     * Incremental loads grow hierarchies through S_SchemaDef.resizeDimension, which never lowers a
     * count.
     */
    INCR_LOAD,
}
