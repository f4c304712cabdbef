package rallemex.common.utils;

import java.util.Locale;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public final class CdStringUtils {

    private CdStringUtils() {
    }

    @Contract("null -> true")
    public static boolean isNullOrBlank(@Nullable String value) {
        // A string of whitespace only counts as blank, as with String.isBlank.
        return value == null || value.isBlank();
    }

    @Contract("null -> false")
    public static boolean isNotNullAndNotBlank(@Nullable String value) {
        return !isNullOrBlank(value);
    }

    /**
     * A count with its thousands grouped, e.g. 1,234,567.
     */
    public static String formatForLogs(long value) {
        // Locale.ROOT keeps the comma grouping whatever the default locale.
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * A count kept as a double (it may exceed a long), rounded, with its thousands grouped.
     */
    public static String formatForLogs(double value) {
        // Rounds half up. Example: 2.5 gives "3" and 1234.4 gives "1,234".
        return String.format(Locale.ROOT, "%,.0f", value);
    }

    /**
     * A size in a short form, e.g. 950, 1.2K, 3.4M.
     */
    public static String formatNice(long value) {
        // Example: 999 gives "999", -1500 gives "-1.5K", and 999999 gives "1000.0K" because
        // rounding happens after the range check.
        if (Math.abs(value) < 1_000) {
            return Long.toString(value);
        }
        if (Math.abs(value) < 1_000_000) {
            return String.format(Locale.ROOT, "%.1fK", value / 1_000.0);
        }
        return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
    }
}
