package rallemex.iccube.olap.util;

import rallemex.iccube.olap.component.naming.OlapNameContext;

import java.util.Locale;

/**
 * An entity known by a name in MDX.
 */
public interface OlapNameIdentifiable {

    /**
     * The schema and the loader pass DEFAULT_VALUES here and compare the result
     * case-insensitively.
     */
    String getName(OlapNameContext nameContext);

    String getUniqueName(OlapNameContext nameContext);

    String getCaption(Locale locale, OlapNameContext nameContext);
}
