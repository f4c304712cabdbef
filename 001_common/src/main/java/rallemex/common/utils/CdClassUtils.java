package rallemex.common.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class CdClassUtils {

    private CdClassUtils() {
    }

    /**
     * The fields declared by the class and by each of its super classes.
     */
    public static Collection<Field> getAllDeclaredFields(Class<?> clazz) {
        // The class's own fields come first, then those of each super class up to Object. Static
        // and private fields are included.
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            fields.addAll(Arrays.asList(current.getDeclaredFields()));
        }
        return fields;
    }
}
