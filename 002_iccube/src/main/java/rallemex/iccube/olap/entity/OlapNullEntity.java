package rallemex.iccube.olap.entity;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;

/**
 * The MDX null entity: what an identifier that names nothing resolves to.
 */
public final class OlapNullEntity extends OlapNonScalarEntity {

    /**
     * The only instance; the constructor is private.
     */
    public static final OlapNullEntity INSTANCE = new OlapNullEntity();

    private OlapNullEntity() {
    }

    @Override
    public boolean isMdxNull() {
        return true;
    }

    @Override
    public String getFriendlyTypeName() {
        return "null";
    }

    @Override
    public String toString() {
        return "null";
    }
}
