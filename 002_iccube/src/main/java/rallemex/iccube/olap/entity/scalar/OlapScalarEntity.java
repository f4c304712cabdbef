/*
 * Wraps one immutable value, a Double, a String, a list or null, behind factory methods; EMPTY is
 * the shared null value, and of(String) returns it for null. The query methods classify the value,
 * and equality, hashing and text all derive from it.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.entity.OlapEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A scalar value: a number, a string or the empty value.
 */
public final class OlapScalarEntity extends OlapEntity {

    public static final OlapScalarEntity EMPTY = new OlapScalarEntity(null);

    @Nullable
    private final Object value;

    private OlapScalarEntity(@Nullable Object value) {
        this.value = value;
    }

    public static OlapScalarEntity of(double value) {
        return new OlapScalarEntity(value);
    }

    public static OlapScalarEntity of(@Nullable String value) {
        return value == null ? EMPTY : new OlapScalarEntity(value);
    }

    /**
     * A list value (e.g. the value of a vector measure).
     */
    public static OlapScalarEntity ofList(List<?> values) {
        // Copies into a new list first, so later changes to the argument do not show in the
        // entity.
        return new OlapScalarEntity(Collections.unmodifiableList(new ArrayList<>(values)));
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isNumeric() {
        // Only a Double counts; a list of numbers is not numeric.
        return value instanceof Double;
    }

    public double asDouble() {
        return value instanceof Double number ? number : Double.NaN;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public String getFriendlyTypeName() {
        return isNumeric() ? "numeric" : isEmpty() ? "empty" : value instanceof List ? "list" : "string";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OlapScalarEntity scalar && Objects.equals(value, scalar.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // Whole finite numbers print without a fraction: 3.0 gives "3" and 2.5 stays "2.5"; NaN
        // fails the rint equality and prints "NaN".
        if (value instanceof Double number && number == Math.rint(number) && !Double.isInfinite(number)) {
            return Long.toString(number.longValue());
        }
        // The empty value prints as the empty string.
        return value == null ? "" : value.toString();
    }
}
