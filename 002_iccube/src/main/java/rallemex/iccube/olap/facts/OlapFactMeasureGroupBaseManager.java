/*
 * Binds a measure group name to the dimensions that index its facts and to the stored measure
 * group, all fixed at construction.
 */
package rallemex.iccube.olap.facts;

import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;

/**
 * The facts of a measure group of a cube: the dimensions that index them and their storage.
 */
public class OlapFactMeasureGroupBaseManager {

    private final String name;
    private final List<OlapDimension> indexingDimensions;
    private final N_MeasureGroup measureGroup;

    public OlapFactMeasureGroupBaseManager(String name, List<OlapDimension> indexingDimensions, N_MeasureGroup measureGroup) {
        this.name = name;
        // List.copyOf gives an unmodifiable copy, so getIndexingDimensions can hand it out
        // directly; a null dimension throws NullPointerException.
        this.indexingDimensions = List.copyOf(indexingDimensions);
        this.measureGroup = measureGroup;
    }

    public String getName() {
        return name;
    }

    public List<OlapDimension> getIndexingDimensions() {
        return indexingDimensions;
    }

    public N_MeasureGroup getMeasureGroup() {
        return measureGroup;
    }
}
