/*
 * Decides which levels of a hierarchy a role may see.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.entity.level.OlapLevel;

public interface IOlapHierarchyPermission {

    boolean isLevelAuthorized(OlapLevel level);
}
