package rallemex.iccube.olap.entity.dimension;

import java.util.List;

/**
 * The dimensions of the hierarchies of a tuple, in order.
 */
public record OlapDimensionality(List<OlapDimension> dimensions) {
}
