package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

/**
 * The dimensions of a cube a role may see.
 */
public interface IOlapDimensionsPermission {

    boolean isDimensionAuthorized(OlapDimension dimension);

    /**
     * The permissions inside one dimension, covering its hierarchies and their levels.
     */
    IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension);

    /**
     * The filter of the members the role may see; null when it sees them all.
     */
    @Nullable
    OlapMemberFilter getMemberFilter();
}
