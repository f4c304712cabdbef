package rallemex.iccube.olap.entity.scalar;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The type of a column of a tidy result, worked out from the values of its cells (see
 * OlapScalarEntity: a number, a string, a list or the empty value).
 */
public enum OlapScalarEntityTidyType {

    NUMERIC,
    CHARACTER,
    /**
     * List values; the column's type parameter is the type of the items.
     */
    LIST,
    /**
     * Values of several types.
     */
    MIXED,
    ;

    /**
     * The common type of the non-empty values; NUMERIC when every value is empty, as an empty
     * cell stands for a missing number.
     */
    public static OlapScalarEntityTidyType of(List<?> values) {
        // Empty values do not count. [1.0, null, 2.0] is NUMERIC, and [1.0, null, "a"] is MIXED.
        OlapScalarEntityTidyType type = null;
        for (Object value : values) {
            if (value != null) {
                OlapScalarEntityTidyType valueType = typeOf(value);
                if (type == null) {
                    type = valueType;
                } else if (type != valueType) {
                    return MIXED;
                }
            }
        }
        // An empty list, or one with only empty values, gives NUMERIC.
        return type != null ? type : NUMERIC;
    }

    /**
     * The common type of the items of the list values, or null when no value is a list.
     */
    @Nullable
    public static OlapScalarEntityTidyType ofListItems(List<?> values) {
        OlapScalarEntityTidyType type = null;
        for (Object value : values) {
            if (value instanceof List<?> items) {
                // The items go through the same rule, so a list with no items, or only empty
                // items, counts as NUMERIC.
                OlapScalarEntityTidyType itemsType = of(items);
                if (type == null) {
                    type = itemsType;
                } else if (type != itemsType) {
                    return MIXED;
                }
            }
        }
        return type;
    }

    private static OlapScalarEntityTidyType typeOf(Object value) {
        if (value instanceof Number) {
            return NUMERIC;
        }
        if (value instanceof String) {
            return CHARACTER;
        }
        if (value instanceof List) {
            return LIST;
        }
        // Any other class, such as Boolean, gives MIXED, even when it is the only value.
        return MIXED;
    }
}
