package rallemex.iccube.olap.entity.id;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

/**
 * One part of an MDX identifier: a name, [Europe], or a key, &[FR].
 */
public final class OlapEntityIdentifierPart {

    private final String name;

    private final boolean key;

    /**
     * The name has no brackets and no escaping. Key text is not trimmed.
     */
    public OlapEntityIdentifierPart(String name, boolean key) {
        this.name = name;
        this.key = key;
    }

    /**
     * The name, or the key of a key part, without brackets.
     */
    public String asName() {
        return name;
    }

    public boolean isKey() {
        return key;
    }

    /**
     * True when this name part names the entity (a key part names no entity by its name).
     */
    public boolean isIdentifying(OlapNameContext nameContext, OlapNameIdentifiable entity) {
        // A key part never identifies an entity, so callers compare keys to member keys
        // themselves.
        return !key && OlapCaseInsensitiveName.equals(name, entity.getName(nameContext));
    }

    public String asMdxString() {
        // Escaping lets a name containing ']' parse back to the same name.
        return (key ? "&[" : "[") + CdMdxUtils.escape(name) + "]";
    }

    @Override
    public String toString() {
        return asMdxString();
    }
}
