package rallemex.iccube.pub.role;

/**
 * Describes a role built on the fly for a principal (e.g. from the claims of its authentication)
 * rather than read from the configuration.
 *
 * @param <DEF> the kind of role definition described
 */
public interface IOlapOnTheFlyRoleDescription<DEF> {
}
