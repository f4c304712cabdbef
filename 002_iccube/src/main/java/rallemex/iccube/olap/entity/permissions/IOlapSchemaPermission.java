package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.cube.OlapCube;

/**
 * What a role may see of one schema.
 */
public interface IOlapSchemaPermission {

    /**
     * Which measure groups of that cube the role may see.
     */
    IOlapCubePermission getCubePermissions(OlapCube cube);

    IOlapDimensionsPermission getDimensionsPermissions(OlapCube cube);
}
