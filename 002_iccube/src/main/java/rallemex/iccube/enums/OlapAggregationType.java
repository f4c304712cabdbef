package rallemex.iccube.enums;

/**
 * How the fact values of a measure aggregate.
 */
public enum OlapAggregationType {
    SUM,
    COUNT,
    MIN,
    MAX,
}
