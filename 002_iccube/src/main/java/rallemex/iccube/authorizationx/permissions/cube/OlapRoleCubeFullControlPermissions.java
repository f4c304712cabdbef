/*
 * Grants everything of one cube: every check on a measure group, dimension, hierarchy or level
 * answers true. One object serves as three permissions and returns itself for any dimension and
 * any hierarchy, so a caller walking down from the cube never reaches a narrower permission.
 */
package rallemex.iccube.authorizationx.permissions.cube;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

/**
 * Everything of the cube is authorized.
 */
public class OlapRoleCubeFullControlPermissions implements OlapRoleCubePermissions, IOlapDimensionPermission, IOlapHierarchyPermission {

    /**
     * Used only by toString; none of the checks looks at the cube.
     */
    private final OlapCube cube;

    public OlapRoleCubeFullControlPermissions(OlapCube cube) {
        this.cube = cube;
    }

    @Override
    public boolean isMeasureGroupAuthorized(String measureGroupName) {
        return true;
    }

    @Override
    public boolean isDimensionAuthorized(OlapDimension dimension) {
        return true;
    }

    @Override
    public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
        return this;
    }

    /**
     * Null means no member filter, so every member of every dimension stays visible.
     */
    @Override
    @Nullable
    public OlapMemberFilter getMemberFilter() {
        return null;
    }

    @Override
    public boolean isHierarchyAuthorized(OlapHierarchy hierarchy) {
        return true;
    }

    @Override
    public IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy) {
        return this;
    }

    @Override
    public boolean isLevelAuthorized(OlapLevel level) {
        return true;
    }

    @Override
    public String toString() {
        return "full-control " + cube;
    }
}
