/*
 * Restricts a partitioned measure group to a single fact page: the inherited page creation runs
 * only while the group holds no page.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

/**
 * A measure group whose facts stand in one page.
 */
public class N_RegularMeasureGroup extends N_PartitionedMeasureGroup {

    N_RegularMeasureGroup(S_BuildSchemaContextKind buildMode, S_SchemaDef schemaDef, S_CubeDef cubeDef,
                          S_MeasureGroupDef measureGroupDef) {
        super(buildMode, schemaDef, cubeDef, measureGroupDef);
    }

    @Override
    public N_FactPage createFactPage(N_BuildFactContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                     S_FactPageRef partition, boolean isLoaded, int partitionIndex, String name) {
        // The exception is thrown before super is called, so asking for a second page fails before
        // anything is built.
        if (!getFactPages().isEmpty()) {
            throw new RuntimeException("internal error: [" + getSchemaName() + "] [" + getName() + "] is not partitioned: one fact page only");
        }
        // With an empty page list the call goes through unchanged, so the first page is built
        // exactly as in a partitioned group.
        return super.createFactPage(context, cubeRef, measureGroupRef, partition, isLoaded, partitionIndex, name);
    }
}
