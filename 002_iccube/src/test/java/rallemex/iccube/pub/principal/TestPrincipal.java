/*
 * Supplies a concrete OlapPrincipal for tests. The role given to the constructor serves as both
 * the template role name and the role name. The locale is fixed to English, the tenant may be
 * null, and there is neither a role description nor an on-the-fly role description.
 */
package rallemex.iccube.pub.principal;

import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.pub.tenant.OlapTenant;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A signed-in user of the tests.
 */
public class TestPrincipal extends OlapPrincipal {

    private final String role;

    public TestPrincipal(@Nullable OlapTenant tenant, String name, String role) {
        super(tenant, name, Locale.ENGLISH);
        this.role = role;
    }

    @Override
    public String getTemplateRoleName() {
        return role;
    }

    @Override
    public String getRoleName() {
        return role;
    }

    @Override
    public @Nullable String getRoleDescription() {
        return null;
    }

    @Override
    public @Nullable IOlapOnTheFlyRoleDescription<?> getOnTheFlyRoleDescription() {
        return null;
    }
}
