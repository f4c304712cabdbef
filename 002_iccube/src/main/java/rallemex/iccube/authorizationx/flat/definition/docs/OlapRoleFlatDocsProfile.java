package rallemex.iccube.authorizationx.flat.definition.docs;

/**
 * The documents permissions a role gets, as their flat text.
 */
public class OlapRoleFlatDocsProfile {

    /**
     * Kept and printed as given. It is not parsed or checked here.
     */
    private final String definition;

    public OlapRoleFlatDocsProfile(String definition) {
        this.definition = definition;
    }

    public String getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return definition;
    }
}
