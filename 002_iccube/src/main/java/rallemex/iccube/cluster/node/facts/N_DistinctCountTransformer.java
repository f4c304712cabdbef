package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

/**
 * Turns the values of distinct-count measures into their distinct values once the facts are
 * loaded; no aggregation type of the engine (OlapAggregationType) is a distinct count, so the
 * pages keep their values.
 */
final class N_DistinctCountTransformer {

    private N_DistinctCountTransformer() {
    }

    static void apply(N_BuildSchemaContext context, OlapFileCleaner fileCleaner, String info, List<N_FactPage> factPages) {
        // Leaves the pages as they are; only the group info and its number of pages are logged.
        OlapLoggers.BUILDER.info("[facts] no distinct count measure in [" + info + "] (" + factPages.size() + " page(s))");
    }
}
