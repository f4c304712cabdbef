package rallemex.iccube.pub.tenant;

import java.util.Objects;

/**
 * A tenant of the server: users of a tenant see only its own directories and requests.
 */
public class OlapTenant {

    private final String name;

    public OlapTenant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash go by name only, so two tenants built separately with one name are
        // equal.
        return other instanceof OlapTenant tenant && Objects.equals(name, tenant.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
