/*
 * Assertion helpers that throw an AssertionError whose message starts with the check's label,
 * followed for value checks by the expected and actual values in angle brackets. They are used to
 * compare tidy results field by field, and each method returns normally when its check holds.
 */
package rallemex.iccube.olap.entity.result.tidy;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Checks used by tests comparing two tidy results: a failed check throws an AssertionError whose
 * message starts with what was checked.
 */
public final class OlapResMdxTidyUtils {

    private OlapResMdxTidyUtils() {
    }

    public static void assertTrue(String what, boolean condition) {
        if (!condition) {
            throw new AssertionError(what + ": expected true");
        }
    }

    public static void assertFalse(String what, boolean condition) {
        if (condition) {
            throw new AssertionError(what + ": expected false");
        }
    }

    public static void assertNull(String what, @Nullable Object value) {
        if (value != null) {
            throw new AssertionError(what + ": expected null but was <" + toString(value) + ">");
        }
    }

    public static void assertNotNull(String what, @Nullable Object value) {
        if (value == null) {
            throw new AssertionError(what + ": expected not null");
        }
    }

    public static void assertEquals(String what, int expected, int actual) {
        if (expected != actual) {
            throw new AssertionError(what + ": expected <" + expected + "> but was <" + actual + ">");
        }
    }

    /**
     * Exact equality by Double.compare passes first, so NaN matches NaN. Otherwise the difference
     * must be at most delta: 1.0 against 1.05 with delta 0.1 passes, while NaN against 1.0 fails
     * because any comparison with NaN is false.
     */
    public static void assertEquals(String what, double expected, double actual, double delta) {
        if (Double.compare(expected, actual) != 0 && !(Math.abs(expected - actual) <= delta)) {
            throw new AssertionError(what + ": expected <" + expected + "> but was <" + actual + ">");
        }
    }

    /**
     * Arrays are compared by their contents.
     */
    public static void assertEquals(String what, @Nullable Object expected, @Nullable Object actual) {
        // deepEquals also treats two nulls as equal and compares nested arrays element by element.
        if (!Objects.deepEquals(expected, actual)) {
            throw new AssertionError(what + ": expected <" + toString(expected) + "> but was <" + toString(actual) + ">");
        }
    }

    private static String toString(@Nullable Object value) {
        // Only Object arrays are expanded, nested ones included; a primitive array prints through
        // String.valueOf as its type and hash.
        return value instanceof Object[] array ? Arrays.deepToString(array) : String.valueOf(value);
    }
}
