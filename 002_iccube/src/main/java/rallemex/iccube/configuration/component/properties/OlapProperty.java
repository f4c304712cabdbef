package rallemex.iccube.configuration.component.properties;

/**
 * A property as a statement carries it (name and value), overriding the engine's for that
 * statement.
 */
public class OlapProperty {

    private final String name;
    private final String value;

    public OlapProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The name=value form, e.g. MdxEvalUnknownMemberError=false.
        return name + "=" + value;
    }
}
