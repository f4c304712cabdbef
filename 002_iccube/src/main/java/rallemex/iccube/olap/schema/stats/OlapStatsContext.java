package rallemex.iccube.olap.schema.stats;

/**
 * The context of a statistics request: whether the bitmaps are counted too.
 */
public record OlapStatsContext(boolean withBitmaps) {
}
