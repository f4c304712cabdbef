package rallemex.iccube.olap.goodies.perspective;

/**
 * A view of a cube that shows a part of its dimensions and measures (the schema files define
 * none).
 */
public class OlapPerspective {

    /**
     * The name is the only state a perspective holds.
     */
    private final String name;

    public OlapPerspective(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
