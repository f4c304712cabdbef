/*
 * Base for a role's permissions: subclasses supply the role definition, the schema, application,
 * dashboard and doc permissions, and react to schema load, incremental load, script and partition
 * events. Each instance gets its own random context id. A role can be marked on-the-fly from a
 * template, which stamps a last-used time that later drives the idle-expiry check. Marking also
 * passes the template's schema permissions down to this role's schema permissions.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRolePermissions {
    /**
     * A random UUID is generated once per instance, so two instances with the same role name still
     * get different context ids.
     */
    private final String mcpContext = UUID.randomUUID().toString();
    private final String roleName;
    private volatile boolean onTheFly;
    /**
     * -1 means the role was never marked on-the-fly or touched, and the idle check then never
     * reports expiry. The fields are volatile so other threads see changes without locking.
     */
    private volatile long onTheFlyLastUsedMS = -1;
    private volatile OlapRolePermissions onTheFlyTemplate;

    public OlapRolePermissions(String name) {
        roleName = name;
    }

    public String getMCPContext() {
        return mcpContext;
    }

    public long getTotalElapsedMS() {
        return 0;
    }

    public String getDetailedTotalElapsedMS() {
        return "-";
    }

    /**
     * Records the flag, the current time and the template, then has this role's schema permissions
     * adopt the template's schema permissions. The template must be non-null because its
     * getSchemasPermissions is called.
     */
    public void setAsOnTheFly(OlapRolePermissions template) {
        onTheFly = true;
        onTheFlyLastUsedMS = System.currentTimeMillis();
        onTheFlyTemplate = template;

        IOlapSchemasPermission schemasPerms = getSchemasPermissions();
        IOlapSchemasPermission templateSchemasPerms = onTheFlyTemplate.getSchemasPermissions();
        schemasPerms.setAsOnTheFly(templateSchemasPerms);
    }

    public boolean isOnTheFly() {
        return onTheFly;
    }

    public long getOnTheFlyUsed() {
        return onTheFlyLastUsedMS;
    }

    public void resetOnTheFlyLastUsed() {
        onTheFlyLastUsedMS = System.currentTimeMillis();
    }

    /**
     * Example: with idlePeriodMin 30 the expiry is 30*60*1000 = 1,800,000 ms, so a role last used
     * at time T expires once the clock reaches T + 1,800,000. Calling resetOnTheFlyLastUsed moves
     * T forward and restarts the period.
     */
    public boolean isOnTheFlyIdlePeriodExpired(int idlePeriodMin) {
        if (onTheFlyLastUsedMS == -1) {
            return false;
        }

        long nowMS = new Date().getTime();
        long expiryMS = idlePeriodMin * 60 * 1000L;

        return nowMS >= onTheFlyLastUsedMS + expiryMS;
    }

    /**
     * Both factories return a new full-control role with a fixed name. Each call builds a new
     * instance with its own context id.
     */
    public static OlapRolePermissions createElevatedPermissionsForBuilder() {
        return new OlapRoleBuilderFullControlPermissions("builder-elevated");
    }

    public static OlapRolePermissions createElevatedPermissionsForApplyPermissions() {
        return new OlapRoleFullControlPermissions("apply-permissions-elevated");
    }

    public String getRoleName() {
        return roleName;
    }

    /**
     * @return The role definition
     */
    public abstract OlapRoleDefinition getDefinition();

    /**
     * @return A string definition for User aeXperience (UX)
     */
    public abstract String getSchemaPermsDefinitionForUX();

    /**
     * @return A string definition for User aeXperience (UX)
     */
    public abstract String getDashboardsPermsDefinitionForUX();

    /**
     * @return A string definition for User aeXperience (UX)
     */
    public abstract String getDocsPermsDefinitionForUX();

    public abstract void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema);

    public abstract void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

    public abstract void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema);

    public abstract void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation scriptInformation);

    public abstract void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema);

    public abstract void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

    public abstract void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

    public abstract void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema);

    public abstract boolean isFullControl();

    public abstract OlapRoleApplicationPermissions getApplicationPermissions();

    public abstract IOlapSchemasPermission getSchemasPermissions();

    /**
     * The default builds a new profile on each call, from a definition with no content. Subclasses
     * may override it.
     */
    public OlapRoleFlatDashboardsProfile getDashboardsPermissions() {
        return new OlapRoleFlatDashboardsProfile(new OlapRoleFlatDashboardsDefinition(""));
    }

    @Nullable
    public OlapRoleFlatDocsProfile getDocsPermissions() {
        return null;
    }

    @Override
    public String toString() {
        // Calls the abstract isFullControl, so the text depends on the subclass's answer.
        return roleName + " (isFullControl:" + isFullControl() + ")";
    }

}
