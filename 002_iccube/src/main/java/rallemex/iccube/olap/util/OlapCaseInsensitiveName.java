package rallemex.iccube.olap.util;

import org.jetbrains.annotations.Nullable;

/**
 * MDX names are compared without regard to case.
 */
public final class OlapCaseInsensitiveName {

    private OlapCaseInsensitiveName() {
    }

    public static boolean equals(@Nullable String name1, @Nullable String name2) {
        // Two nulls are equal, and a null never equals a non-null name.
        return name1 == null ? name2 == null : name1.equalsIgnoreCase(name2);
    }
}
