/*
 * Immutable result of an incremental load, holding the number of rows it added.
 */
package rallemex.iccube.olap.schema;

/**
 * What an incremental load of a schema added.
 */
public class OlapSchemaIncrLoadInfo {

    private final long addedRowCount;

    public OlapSchemaIncrLoadInfo(long addedRowCount) {
        this.addedRowCount = addedRowCount;
    }

    public long getAddedRowCount() {
        return addedRowCount;
    }

    @Override
    public String toString() {
        // For example, 250 added rows print as "added rows: 250".
        return "added rows: " + addedRowCount;
    }
}
