package rallemex.iccube.olap.entity.result;

/**
 * The result of a statement that returns no data: what it did, on which schema and cube.
 */
public abstract class OlapResBlankStatementDataSet extends OlapResStatementDataSet {

    private final String schemaName;
    private final String cubeName;
    private final String info;

    protected OlapResBlankStatementDataSet(String schemaName, String cubeName, String info) {
        this.schemaName = schemaName;
        this.cubeName = cubeName;
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // Example: schema s, cube c and info f1 print as "s : c : f1".
        return schemaName + " : " + cubeName + " : " + info;
    }
}
