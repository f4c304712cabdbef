package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.schema.OlapSchema;

/**
 * What a role may see of the schemas of the server.
 */
public interface IOlapSchemasPermission {

    /**
     * Takes a schema name, whereas getSchemaPermissions takes the schema itself.
     */
    boolean isSchemaAuthorized(String schemaName);

    IOlapSchemaPermission getSchemaPermissions(OlapSchema schema);

    /**
     * These permissions now follow the ones of the template (a role created on the fly).
     */
    void setAsOnTheFly(IOlapSchemasPermission template);
}
