/*
 * Loads the demo sales schema once and shares it across the tests. The static fields are set in
 * declaration order: FILE, then SCHEMA, then CUBE, so lookup may only run after the class is
 * initialized.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;

import java.io.File;

/**
 * The demo schema of install/cubes, loaded once for the tests.
 */
public final class DemoSchema {

    /**
     * The path is relative to the working directory, so the tests have to run from a module folder
     * that sits beside install.
     */
    public static final File FILE = new File("../install/cubes/sales.xml");

    public static final OlapSchema SCHEMA = new OlapSchemaLoader(new OlapEngineComponentConfiguration()).load(FILE);

    public static final OlapCube CUBE = SCHEMA.lookupCube("Sales");

    private DemoSchema() {
    }

    public static OlapEntity lookup(String mdx) {
        // Parses the MDX text into an identifier and resolves it in CUBE with the cube's
        // full-control permissions and the default name context.
        return CUBE.lookupEntityByMdxIdentifier(OlapNameContext.DEFAULT_VALUES, CUBE.getFullControlPermissions(), null, null, OlapEntityIdentifier.parse(mdx));
    }
}
