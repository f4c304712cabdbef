/*
 * Decides which hierarchies of a dimension a role may see, and their level permissions.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

public interface IOlapDimensionPermission {

    boolean isHierarchyAuthorized(OlapHierarchy hierarchy);

    IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy);
}
