package rallemex.iccube.olap.schema.stats;

/**
 * The size of a fact page.
 */
public record OlapFactsPartitionStats(String partitionName, int rowCount, boolean incrLoad) {
}
