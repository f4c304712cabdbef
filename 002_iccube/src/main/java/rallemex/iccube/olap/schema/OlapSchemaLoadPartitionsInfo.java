/*
 * Immutable list of the names of the partitions a schema load brought in.
 */
package rallemex.iccube.olap.schema;

import java.util.List;

/**
 * The partitions of a schema just loaded.
 */
public class OlapSchemaLoadPartitionsInfo {

    private final List<String> partitionNames;

    public OlapSchemaLoadPartitionsInfo(List<String> partitionNames) {
        // List.copyOf takes an unmodifiable snapshot and throws NullPointerException on a null
        // list or null name.
        this.partitionNames = List.copyOf(partitionNames);
    }

    public List<String> getPartitionNames() {
        return partitionNames;
    }

    @Override
    public String toString() {
        return "loaded partitions: " + partitionNames;
    }
}
