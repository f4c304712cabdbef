package rallemex.iccube.olap.component.naming;

/**
 * How names are given: DEFAULT_VALUES gives the names of the schema definition.
 */
public final class OlapNameContext {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final OlapNameContext DEFAULT_VALUES = new OlapNameContext();

    private OlapNameContext() {
    }
}
