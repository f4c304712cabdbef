package rallemex.iccube.configuration.component.properties;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * The properties MDX evaluation reads: the engine's defaults, possibly overridden by the properties
 * a statement carries. Names are case-insensitive, as in MDX. Immutable.
 */
public class OlapProperties {

    /**
     * When true, an Excel filter helper set (XL_Filter_HelperSet_...) that is not found raises a
     * dedicated parse error so that Excel can retry its query.
     */
    public static final String EXCEL_FIX_FILTER_HELPER_SET = "ExcelFixFilterHelperSet";

    /**
     * When true, an unknown member is an error; else it is the null entity (an unknown dimension,
     * hierarchy or measure stays an error).
     */
    public static final String MDX_EVAL_UNKNOWN_MEMBER_ERROR = "MdxEvalUnknownMemberError";

    private final Map<String, String> values;

    /**
     * The engine's defaults.
     */
    public OlapProperties() {
        // Keys are case-insensitive, so "excelfixfilterhelperset" reads the same value as
        // "ExcelFixFilterHelperSet".
        values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.put(EXCEL_FIX_FILTER_HELPER_SET, "false");
        values.put(MDX_EVAL_UNKNOWN_MEMBER_ERROR, "true");
    }

    /**
     * The map is taken as is. Only override calls this, and each time with a fresh map of its own.
     */
    private OlapProperties(Map<String, String> values) {
        this.values = values;
    }

    /**
     * @return these properties with the given ones replacing theirs (the later one wins for a name
     * given twice); these when there is none
     */
    public OlapProperties override(@Nullable List<OlapProperty> properties) {
        if (properties == null || properties.isEmpty()) {
            return this;
        }
        // The map is copied so that these properties, which other statements may share, stay
        // unchanged.
        Map<String, String> overridden = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        overridden.putAll(values);
        for (OlapProperty property : properties) {
            // A later put replaces the value of any name equal to it ignoring case.
            overridden.put(property.getName(), property.getValue());
        }
        return new OlapProperties(overridden);
    }

    public boolean isExcelFixFilterHelperSet() {
        return getBoolean(EXCEL_FIX_FILTER_HELPER_SET);
    }

    public boolean isMdxEvalUnknownMemberError() {
        return getBoolean(MDX_EVAL_UNKNOWN_MEMBER_ERROR);
    }

    private boolean getBoolean(String name) {
        String value = values.get(name);
        // An absent value, or any value other than "true" (ignoring case and surrounding spaces),
        // is false. For example, " TRUE " is true and "yes" is false.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
