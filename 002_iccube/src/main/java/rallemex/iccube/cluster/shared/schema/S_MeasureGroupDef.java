package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.enums.OlapPartitioningType;

import java.util.List;

/**
 * A measure group as the fact storage sees it: its measures (one value column each), the
 * hierarchies indexing its facts and how its facts are split into pages.
 */
public class S_MeasureGroupDef implements IOlapBuilderBaseFactsDef {

    private final String cubeName;
    private final String measureGroupName;
    private final OlapPartitioningType partitionType;
    private final List<S_MeasureDef> measures;
    private final S_HierarchyDimensionality indexingHierarchies;

    public S_MeasureGroupDef(String cubeName, String measureGroupName, OlapPartitioningType partitionType,
                             List<S_MeasureDef> measures, S_HierarchyDimensionality indexingHierarchies) {
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
        this.partitionType = partitionType;
        // Copied so that later changes to the caller's list are not seen. A null measure throws
        // here.
        this.measures = List.copyOf(measures);
        this.indexingHierarchies = indexingHierarchies;
    }

    /**
     * The name that tells it apart in the schema: cube and measure group.
     */
    @Override
    public String getName() {
        // Cube Sales with group Orders gives "Sales.Orders". The group name alone may repeat
        // across cubes.
        return cubeName + "." + measureGroupName;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }

    public S_MeasureGroupRef getRef() {
        // Returns a new ref on each call. As a record, it compares equal by cube and group name.
        return new S_MeasureGroupRef(cubeName, measureGroupName);
    }

    public OlapPartitioningType getPartitionType() {
        return partitionType;
    }

    public List<S_MeasureDef> getMeasures() {
        return measures;
    }

    public S_HierarchyDimensionality getIndexingHierarchies() {
        return indexingHierarchies;
    }

    public S_MeasureDef resolveMeasure(S_MeasureRef measureRef) {
        // The measure list is in column order, so the column index is the list position. An index
        // out of range throws IndexOutOfBoundsException.
        return measures.get(measureRef.columnIndex());
    }
}
