/*
 * Gives an entity's name for the logs: its unique name under the default name context, that is,
 * the names of the schema definition.
 */
package rallemex.iccube.olap.component.naming;

import rallemex.iccube.olap.util.OlapNameIdentifiable;

/**
 * Names for the logs.
 */
public final class ONames {

    private ONames() {
    }

    public static String name4Log(OlapNameIdentifiable entity) {
        return entity.getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }
}
