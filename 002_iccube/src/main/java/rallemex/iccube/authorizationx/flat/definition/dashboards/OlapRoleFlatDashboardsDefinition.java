package rallemex.iccube.authorizationx.flat.definition.dashboards;

/**
 * A role's dashboards permissions as their flat text; an empty text grants nothing.
 */
public class OlapRoleFlatDashboardsDefinition {

    /**
     * Kept exactly as given. toString returns it with nothing added.
     */
    private final String definition;

    public OlapRoleFlatDashboardsDefinition(String definition) {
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
