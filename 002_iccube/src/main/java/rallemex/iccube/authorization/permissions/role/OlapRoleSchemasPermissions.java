/*
 * Decides which schemas a role may see and what it sees inside them. Names are matched
 * case-insensitively, and a null list authorizes any name. Once setAsOnTheFly gives a template,
 * every authorization check is passed to that template. A schema that passes gets one shared
 * permission that hands back each cube's full-control permissions.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The schemas a role sees, by name (all of them for a null list); a seen schema is seen whole.
 * Once on the fly, it follows its template.
 */
public class OlapRoleSchemasPermissions implements IOlapSchemasPermission {

    /**
     * Holds no state, so one instance serves every schema: both the cube answer and the dimensions
     * answer come from the cube's full-control permissions, and an authorized schema is never
     * narrowed further.
     */
    private static final IOlapSchemaPermission FULL_SCHEMA = new IOlapSchemaPermission() {
        @Override
        public IOlapCubePermission getCubePermissions(OlapCube cube) {
            return cube.getFullControlPermissions();
        }

        @Override
        public IOlapDimensionsPermission getDimensionsPermissions(OlapCube cube) {
            return cube.getFullControlPermissions();
        }
    };

    @Nullable
    private final List<String> schemaNames;
    @Nullable
    private volatile IOlapSchemasPermission template;

    public OlapRoleSchemasPermissions(@Nullable List<String> schemaNames) {
        this.schemaNames = schemaNames != null ? List.copyOf(schemaNames) : null;
    }

    @Override
    public boolean isSchemaAuthorized(String schemaName) {
        // Read once into a local so that the null check and the delegated call use the same
        // template, even if setAsOnTheFly runs in between.
        IOlapSchemasPermission followed = template;
        if (followed != null) {
            return followed.isSchemaAuthorized(schemaName);
        }
        return schemaNames == null || schemaNames.stream().anyMatch(name -> OlapCaseInsensitiveName.equals(name, schemaName));
    }

    @Override
    public IOlapSchemaPermission getSchemaPermissions(OlapSchema schema) {
        if (!isSchemaAuthorized(schema.getName())) {
            throw new IllegalArgumentException("schema [" + schema.getName() + "] not authorized");
        }
        return FULL_SCHEMA;
    }

    @Override
    public void setAsOnTheFly(IOlapSchemasPermission template) {
        this.template = template;
    }

    @Override
    public String toString() {
        return schemaNames == null ? "all schemas" : String.join(", ", schemaNames);
    }
}
