/*
 * Checks role permissions: a configured role's own schema access, its switch to a template role on
 * the fly, where the template's schemas replace its own and an idle period starts to count, and
 * the two elevated permission sets that grant everything.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OlapRolePermissionsTest {

    @Test
    void configuredRoleSeesItsSchemasAndFollowsItsTemplateOnTheFly() {
        OlapRolePermissions analyst = new OlapRoleDefinitionPermissions(new OlapRoleDefinition("analyst", false, List.of("Sales")));
        // The role lists "Sales", yet "sales" is authorized, so schema names match regardless of
        // case.
        assertTrue(analyst.getSchemasPermissions().isSchemaAuthorized("sales"));
        assertFalse(analyst.getSchemasPermissions().isSchemaAuthorized("HR"));
        assertFalse(analyst.getApplicationPermissions().isBuilderEnabled());
        assertFalse(analyst.isOnTheFly());
        // A role that is not on the fly never reports its idle period as expired, even for a
        // period of 0.
        assertFalse(analyst.isOnTheFlyIdlePeriodExpired(0));

        OlapRolePermissions template = new OlapRoleDefinitionPermissions(new OlapRoleDefinition("hr", true, List.of("HR")));
        analyst.setAsOnTheFly(template);
        assertTrue(analyst.isOnTheFly());
        assertTrue(analyst.getSchemasPermissions().isSchemaAuthorized("HR"));
        assertFalse(analyst.getSchemasPermissions().isSchemaAuthorized("Sales"));
        // Right after the switch, an idle period of 0 is already past while one of 30 is not.
        assertTrue(analyst.isOnTheFlyIdlePeriodExpired(0));
        assertFalse(analyst.isOnTheFlyIdlePeriodExpired(30));

        // The on-the-fly role's MCP context must differ from that of fresh permissions built on
        // the same definition.
        assertNotEquals(analyst.getMCPContext(), new OlapRoleDefinitionPermissions(analyst.getDefinition()).getMCPContext());
    }

    @Test
    void elevatedPermissionsHaveFullControl() {
        OlapRolePermissions builder = OlapRolePermissions.createElevatedPermissionsForBuilder();
        OlapRolePermissions apply = OlapRolePermissions.createElevatedPermissionsForApplyPermissions();
        assertInstanceOf(OlapRoleBuilderFullControlPermissions.class, builder);
        assertEquals("apply-permissions-elevated", apply.getRoleName());
        // Both elevated sets must give full control, builder access and access to any schema name.
        for (OlapRolePermissions perms : List.of(builder, apply)) {
            assertTrue(perms.isFullControl());
            assertTrue(perms.getApplicationPermissions().isBuilderEnabled());
            assertTrue(perms.getSchemasPermissions().isSchemaAuthorized("any"));
        }
    }
}
