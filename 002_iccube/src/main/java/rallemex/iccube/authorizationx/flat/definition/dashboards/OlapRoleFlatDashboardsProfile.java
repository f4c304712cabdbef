/*
 * Wraps a role's dashboards definition unchanged: getDefinition returns the same object, and
 * toString prints that definition's flat text, so an empty text prints as empty.
 */
package rallemex.iccube.authorizationx.flat.definition.dashboards;

/**
 * The dashboards permissions a role gets from its definition.
 */
public class OlapRoleFlatDashboardsProfile {

    private final OlapRoleFlatDashboardsDefinition definition;

    public OlapRoleFlatDashboardsProfile(OlapRoleFlatDashboardsDefinition definition) {
        this.definition = definition;
    }

    public OlapRoleFlatDashboardsDefinition getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return definition.toString();
    }
}
