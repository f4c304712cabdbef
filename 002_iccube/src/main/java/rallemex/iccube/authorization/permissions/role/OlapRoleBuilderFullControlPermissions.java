package rallemex.iccube.authorization.permissions.role;

/**
 * Full control given to the schema builder while it builds.
 */
public class OlapRoleBuilderFullControlPermissions extends OlapRoleFullControlPermissions {

    public OlapRoleBuilderFullControlPermissions(String name) {
        // Only the type differs from full control; the name is passed through.
        super(name);
    }
}
