package rallemex.iccube.authorization.permissions.applications;

/**
 * What a role may do in the server's applications (beyond which schemas it sees).
 */
public class OlapRoleApplicationPermissions {

    private final boolean builderEnabled;

    /**
     * @param builderEnabled whether the role may build: change schemas (e.g. declare or drop
     *                       functions)
     */
    public OlapRoleApplicationPermissions(boolean builderEnabled) {
        // Fixed at construction; a role whose builder flag changes needs a new instance.
        this.builderEnabled = builderEnabled;
    }

    public boolean isBuilderEnabled() {
        return builderEnabled;
    }

    @Override
    public String toString() {
        return "builder:" + builderEnabled;
    }
}
