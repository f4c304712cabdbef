/*
 * Full-control role: its definition is built with the true flag and no entries, and isFullControl
 * always answers true.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;

import java.util.List;

/**
 * Full control: every schema, building included (e.g. the administrator).
 */
public class OlapRoleFullControlPermissions extends OlapRoleDefinitionPermissions {

    /**
     * A null name list authorizes every schema, so this one instance serves all schema lookups of
     * the role.
     */
    private final OlapRoleSchemasPermissions allSchemas = new OlapRoleSchemasPermissions(null);

    public OlapRoleFullControlPermissions(String name) {
        super(new OlapRoleDefinition(name, true, List.of()));
    }

    @Override
    public OlapRoleSchemasPermissions getSchemasPermissions() {
        return allSchemas;
    }

    @Override
    public boolean isFullControl() {
        return true;
    }
}
