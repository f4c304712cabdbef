/*
 * Tells whether a role may see a measure group, given its name.
 */
package rallemex.iccube.olap.entity.permissions;

public interface IOlapCubePermission {

    boolean isMeasureGroupAuthorized(String measureGroupName);
}
