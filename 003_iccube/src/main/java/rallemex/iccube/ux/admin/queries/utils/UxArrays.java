package rallemex.iccube.ux.admin.queries.utils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class UxArrays {

    private UxArrays() {
    }

    /**
     * The items as a list, the null ones left out (an action a context does not offer is null).
     */
    @SafeVarargs
    public static <T> List<T> asList(@Nullable T... items) {
        List<T> list = new ArrayList<>();
        // A null array, as from a null varargs argument, gives an empty list.
        if (items != null) {
            for (T item : items) {
                if (item != null) {
                    list.add(item);
                }
            }
        }
        // Always a new list that can be changed, even when empty.
        return list;
    }
}
