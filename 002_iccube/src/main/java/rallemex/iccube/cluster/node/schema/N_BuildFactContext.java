package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

/**
 * The context of the creation of the fact pages of a schema.
 */
public record N_BuildFactContext(S_SchemaDef schemaDef, N_BuildSchemaContext buildContext) {
}
