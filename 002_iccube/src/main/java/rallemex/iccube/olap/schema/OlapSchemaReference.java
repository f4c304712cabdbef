package rallemex.iccube.olap.schema;

/**
 * The schema of a cube; a reloaded schema takes the place of the former one.
 */
public class OlapSchemaReference {

    /**
     * volatile, so a schema set by resetForSchema is seen by other threads without locking.
     */
    private volatile OlapSchema schema;

    public OlapSchemaReference(OlapSchema schema) {
        this.schema = schema;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    public void resetForSchema(OlapSchema schema) {
        this.schema = schema;
    }
}
