package rallemex.iccube.directories;

import rallemex.iccube.pub.tenant.OlapTenant;

/**
 * Only the root (super admin) directories may be narrowed to a tenant's; thrown when a tenant's
 * directories are asked for another tenant's.
 */
public class OlapDirectoriesResolvedNotSuperAdminException extends Exception {

    public OlapDirectoriesResolvedNotSuperAdminException(OlapTenant current, OlapTenant requested) {
        // Both tenants appear in the message through their toString.
        super("directories of tenant [" + current + "] cannot be narrowed to tenant [" + requested + "]");
    }
}
