package rallemex.iccube.builder.model.def;

/**
 * The definition of a set of facts of a cube (a measure group).
 */
public interface IOlapBuilderBaseFactsDef {

    /**
     * The measure group's name, as listed in its cube.
     */
    String getName();
}
