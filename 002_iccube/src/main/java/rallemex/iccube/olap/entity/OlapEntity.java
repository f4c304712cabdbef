package rallemex.iccube.olap.entity;

/**
 * Anything an MDX expression evaluates to: a scalar value or a non-scalar entity (dimension,
 * hierarchy, level, member, tuple, set).
 */
public abstract class OlapEntity {

    /**
     * The type of the entity as told to the user (e.g. in an error).
     */
    public abstract String getFriendlyTypeName();

    /**
     * OlapNullEntity returns true; other entities keep false.
     */
    public boolean isMdxNull() {
        return false;
    }
}
