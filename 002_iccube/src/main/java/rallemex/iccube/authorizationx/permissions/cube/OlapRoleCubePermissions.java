package rallemex.iccube.authorizationx.permissions.cube;

import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;

/**
 * What a role may see of one cube: its measure groups and its dimensions.
 */
public interface OlapRoleCubePermissions extends IOlapCubePermission, IOlapDimensionsPermission {
}
