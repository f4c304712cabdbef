package rallemex.iccube.cluster.shared.schema;

/**
 * A cube as the fact storage sees it.
 */
public class S_CubeDef {

    private final String name;

    public S_CubeDef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public S_CubeRef getRef() {
        // Returns a new ref on each call. As a record, it compares equal by cube name.
        return new S_CubeRef(name);
    }
}
