package rallemex.iccube.olap.entity.dimension;

import java.util.List;

/**
 * A dimension of a cube with the measure groups it indexes.
 */
public record OlapDimensionMeta(OlapDimension dimension, List<String> measureGroupNames, List<String> measureGroupCaptions) {
}
