package rallemex.iccube.cluster.shared.facts;

/**
 * A page of facts (a partition) of a measure group.
 */
public record S_FactPageRef(String measureGroupName, int partitionIndex) {
}
