/*
 * Builds a role's permissions from its definition. The builder flag becomes the application
 * permissions and the schema names become the schema permissions. Both are made once in the
 * constructor and returned as the same instances each time. The definition is kept and handed back
 * as it is. The role never reports full control, and the dashboards text comes from permissions
 * held by the base class.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

/**
 * The permissions of a role defined in the configuration: the schemas it names, building when it
 * says so. Schema events change nothing: the permissions are by schema name.
 */
public class OlapRoleDefinitionPermissions extends OlapRolePermissions {

    private final OlapRoleDefinition definition;
    private final OlapRoleApplicationPermissions applicationPermissions;
    private final OlapRoleSchemasPermissions schemasPermissions;

    /**
     * The role takes its name from the definition. The two derived objects are built here and then
     * only read.
     */
    public OlapRoleDefinitionPermissions(OlapRoleDefinition definition) {
        super(definition.getName());
        this.definition = definition;
        this.applicationPermissions = new OlapRoleApplicationPermissions(definition.isBuilder());
        // Schema access is given by the names in the definition.
        this.schemasPermissions = new OlapRoleSchemasPermissions(definition.getSchemaNames());
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return definition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        // The UX text of the schema permissions is their toString.
        return getSchemasPermissions().toString();
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        // The dashboards permissions come from the base class, and this reads the text of their
        // definition.
        return getDashboardsPermissions().getDefinition().getDefinition();
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        // A dash is shown, since no document permissions text is kept for such a role.
        return "-";
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {
    }

    @Override
    public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
    }

    @Override
    public void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation scriptInformation) {
    }

    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {
    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    }

    @Override
    public void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    }

    @Override
    public void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {
    }

    @Override
    public boolean isFullControl() {
        // Even a builder role is not full control, because its builder flag only enables the
        // application permission.
        return false;
    }

    @Override
    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return applicationPermissions;
    }

    @Override
    public IOlapSchemasPermission getSchemasPermissions() {
        // Exposed through the IOlapSchemasPermission interface.
        return schemasPermissions;
    }
}
