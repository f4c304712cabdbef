/*
 * Walks object graphs by reflection, following only what JAXB would serialise: Iterable elements
 * in order, and fields that are not static and not marked XmlTransient. navigate reports each
 * visited value to a Navigator through its hooks. xmlEquals walks two graphs side by side and
 * reports each mismatch through onFieldsDifferent; the public overload reduces these reports to a
 * boolean. Both paths call onBegin and onEnd around every value they visit, and both throw
 * CdProgrammingException when a followed field has no annotations at all. Nothing records visited
 * objects, so the graphs are expected to contain no reference cycles.
 */
package rallemex.common.xml;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdClassUtils;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

/**
 * Runtime navigation of fields, subclass and iterable (for class marked [@link XmlRootElement])
 * <p>
 * Warning: not all Field are supported, this use is limited to be compatible with XML stuff...
 */
public class CdXmlFieldNavigator {
    /**
     * Leaf types compared with equals instead of being walked field by field. The match is on the
     * exact runtime class, so for example a LinkedHashMap is not treated as a leaf.
     */
    private final static ArrayList<Class> knownTypes = new ArrayList<>();

    static {
        knownTypes.add(File.class);
        knownTypes.add(String.class);
        knownTypes.add(Integer.class);
        knownTypes.add(Long.class);
        knownTypes.add(Boolean.class);
        knownTypes.add(LocalDateTime.class);
        knownTypes.add(Locale.class);
        knownTypes.add(Map.class);
        knownTypes.add(HashMap.class);
    }

    public static boolean xmlEquals(Object item1, Object item2) {
        // Mutable holder, so the anonymous Navigator can clear the flag; the walk does not stop at
        // the first difference.
        MutableBoolean equal = new MutableBoolean(true);
        Navigator nav = new Navigator() {
            @Override
            public void onFieldsDifferent(Object item1, Object item2, String message) {
                equal.setValue(false);
            }
        };
        xmlEquals(item1, item2, nav);
        return equal.booleanValue();
    }

    /**
     * Equals based on XML values not on JAVA values
     *
     * @param inspector Inspector notified of the differences found
     * @param item1     the first field
     * @param item2     the second field
     */
    private static void xmlEquals(Object item1, Object item2, Navigator inspector) {

        // Paired with onEnd in the finally block, so each call leaves the Navigator's count at the
        // value it had on entry, even when an exception is thrown.
        inspector.onBegin(item1);
        try {
            if (item1 == null || item2 == null) {
                // Two nulls are equal; exactly one null is a difference.
                if (item1 != item2) {
                    inspector.onFieldsDifferent(item1, item2, "Not both null");
                }
            } else {
                // Compares elements pairwise in iteration order, so two sets holding the same
                // elements in a different order can differ. If item1 is [a, b] and item2 is [a],
                // the extra element reports "Different Values"; if item1 is [a] and item2 is [a,
                // b], the check after the loop reports "Not the same size".
                if (item1 instanceof Iterable && item2 instanceof Iterable) {
                    Iterable collection = (Iterable) item1;
                    Iterator iter2 = ((Iterable) item2).iterator();
                    for (Object subItem : collection) {
                        if (!iter2.hasNext()) {
                            inspector.onFieldsDifferent(item1, item2, "Different Values");
                            break;
                        }
                        Object subItem2 = iter2.next();
                        xmlEquals(subItem, subItem2, inspector);
                    }
                    if (iter2.hasNext()) {
                        inspector.onFieldsDifferent(item1, item2, "Not the same size");
                    }
                } else if (item1.getClass() != item2.getClass()) {
                    inspector.onFieldsDifferent(item1, item2, "Different classes");
                } else {
                    // Enum constants with a body have an anonymous subclass, so the superclass
                    // check lets them reach the equals test too.
                    if (item1.getClass().isPrimitive() ||
                            item1.getClass().isEnum() ||
                            item1.getClass().getSuperclass().isEnum() ||
                            knownTypesContains(item1)) {
                        // Add here other primitives if needed
                        if (!item1.equals(item2)) {
                            inspector.onFieldsDifferent(item1, item2, "Different Values");
                        }
                    } else {
                        // Any other class is compared field by field.
                        checkFields(item1, item2, inspector);
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            // Reflection access failures are wrapped as unchecked programming errors.
            throw new CdProgrammingException("Unexpected ", ex);
        } finally {
            inspector.onEnd(item1);
        }

    }

    /**
     * Compares each field that JAXB would serialise, using the field list from
     * CdClassUtils.getAllDeclaredFields. It skips static fields and fields declared by
     * java.lang.Enum, and recurses into xmlEquals for each pair of values.
     */
    private static void checkFields(Object item1, Object item2, Navigator inspector) throws IllegalAccessException {
        Collection<Field> fields = CdClassUtils.getAllDeclaredFields(item1.getClass());
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) || field.getDeclaringClass().equals(java.lang.Enum.class)) {
                continue;
            } else {
                // Any annotation passes this check, not only JAXB ones; a field with none stops
                // the comparison with an exception.
                if (field.getAnnotations().length == 0) {
                    // No annotations !!!
                    throw new CdProgrammingException("Class [" + item1.getClass() + "] field [" + field + "] should be annotated !");
                } else if (field.getAnnotation(XmlTransient.class) == null) {
                    // Needed to read private fields; both objects share the field because they
                    // have the same class.
                    field.setAccessible(true);
                    Object fieldValueForItem1 = field.get(item1);
                    Object fieldValueForItem2 = field.get(item2);
                    xmlEquals(fieldValueForItem1, fieldValueForItem2, inspector);
                }
            }
        }
    }

    /**
     * Depth-first walk. Null calls onNull, known leaf types call onPrimitiveType, Iterables are
     * walked element by element, and any other object is walked through its fields.
     */
    public static void navigate(Object item, Navigator inspector) {
        inspector.onBegin(item);
        try {
            if (item == null) {
                inspector.onNull();
            } else if (item.getClass().isPrimitive() ||
                    knownTypesContains(item)) {
                inspector.onPrimitiveType(item);
            } else if (item instanceof Iterable) {
                Iterable collection = (Iterable) item;
                for (Object subItem : collection) {
                    navigate(subItem, inspector);
                }
            } else {

                Collection<Field> fields = CdClassUtils.getAllDeclaredFields(item.getClass());
                for (Field field : fields) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    } else if (field.getType().isEnum()) {
                        if (field.getType().getAnnotation(XmlEnum.class) != null) {
                            continue;
                        } else {
                            throw new CdProgrammingException("Enum [" + field.getType() + "] class should be annotated with XmlEnum");
                        }
                    } else if (field.getAnnotations().length == 0) {
                        // No annotations !!!
                        throw new CdProgrammingException("Class [" + item.getClass() + "] field [" + field + "] should be annotated !");
                    } else if (field.getAnnotation(XmlTransient.class) == null) {
                        field.setAccessible(true);
                        Object fieldValue = field.get(item);
                        navigate(fieldValue, inspector);
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            throw new CdProgrammingException("Unexpected ", ex);
        } finally {
            inspector.onEnd(item);
        }

    }


    /**
     * Exact class lookup in a short list.
     */
    private static boolean knownTypesContains(Object item) {
        return knownTypes.contains(item.getClass());
    }

    /**
     * Base visitor with no-op hooks; subclasses override only the hooks they need.
     */
    public static class Navigator {
        /**
         * Current nesting depth: one per onBegin that has no matching onEnd yet. Overrides of
         * onBegin or onEnd must call super to keep it correct.
         */
        protected int count = 0;

        public void onEnd(@Nullable Object item) {
            count--;
        }

        public void onBegin(@Nullable Object item) {
            count++;
        }

        public void onPrimitiveType(Object fieldValue) {
            // Stub
        }

        public void onNull() {
            // Stub
        }

        /**
         * Called on field different
         */
        public void onFieldsDifferent(Object item1, Object item2, String message) {
            // Stub
        }
    }
}
