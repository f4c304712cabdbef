package rallemex.iccube.cluster.shared.schema;

/**
 * A cube, by name.
 */
public record S_CubeRef(String cubeName) {
}
