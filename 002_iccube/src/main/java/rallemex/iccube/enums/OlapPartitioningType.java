package rallemex.iccube.enums;

/**
 * How the facts of a measure group are split into pages: not at all, one page per fact table of
 * the definition, or one page per member of a partitioning level.
 */
public enum OlapPartitioningType {
    NONE,
    DATA_TABLE_DEFINED,
    OLAP_LEVEL_DEFINED,
}
