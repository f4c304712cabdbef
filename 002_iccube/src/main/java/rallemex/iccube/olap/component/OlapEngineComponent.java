/*
 * Loads each file ending in .xml in the install's cubes folder into a schema, keyed by name
 * regardless of case, then registers itself on the application context. Lookups filter schemas
 * through the role's schema permissions, one by name for a request or every name for a listing,
 * and listings come out in case-insensitive name order.
 */
package rallemex.iccube.olap.component;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaLoader;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jetbrains.annotations.Nullable;

/**
 * The OLAP engine: the schemas loaded from the schema files (cubes/*.xml), by name.
 */
public class OlapEngineComponent {

    /**
     * Names that differ only by case are one key, so a later schema with such a name replaces the
     * earlier one.
     */
    private final Map<String, OlapSchema> schemas = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Loads every schema file of the install's cubes/ folder.
     */
    public OlapEngineComponent(OlapEngineApplicationContext context) {
        OlapSchemaLoader loader = new OlapSchemaLoader(context.getEngineConfiguration());
        File[] files = context.getRuntime().getInstallCubesDirectory().listFiles((dir, name) -> name.endsWith(".xml"));
        // listFiles returns null when the folder is missing or unreadable, and then no schema is
        // loaded.
        if (files != null) {
            // Sorting fixes the load order, so the same file wins such a name clash at each start.
            Arrays.sort(files);
            for (File file : files) {
                OlapSchema schema = loader.load(file);
                schemas.put(schema.getName(), schema);
                OlapLoggers.GENERAL.info("[engine] schema [" + schema.getName() + "] loaded from [" + file.getName() + "]");
            }
        }
        // Registered only after all schemas load; until then the context's getOlapEngineComponent
        // throws.
        context.setOlapEngineComponent(this);
    }

    public List<OlapSchema> getSchemas() {
        return new ArrayList<>(schemas.values());
    }

    /**
     * The schema when the request's role sees it, else null (an unknown schema too).
     */
    @Nullable
    public OlapSchema getAuthorizedSchema(OlapEngineRequestContext context, IcCubeSchemaAccessLockMode lockMode, String schemaName) {
        OlapSchema schema = schemas.get(schemaName);
        // The permission check takes the schema's own name, not the spelling asked for.
        return schema != null && context.getSchemasPermissions().isSchemaAuthorized(schema.getName()) ? schema : null;
    }

    /**
     * The names of the schemas the role sees, in name order.
     */
    public List<String> getAllAuthorizedSchemaNames(OlapRuntimeContext context, OlapRoleApplicationPermissions applicationPermissions,
                                                    IOlapSchemasPermission schemasPermissions) {
        return schemas.keySet().stream().filter(schemasPermissions::isSchemaAuthorized).toList();
    }
}
