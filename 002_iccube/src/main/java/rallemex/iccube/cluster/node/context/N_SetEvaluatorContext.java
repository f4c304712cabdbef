package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.List;

/**
 * The evaluation of a set over the facts: the rows of the set in each fact page (its seed) and the
 * measure aggregated.
 */
public record N_SetEvaluatorContext(List<FactPageBitmap> seeds, S_MeasureRef measure) {

    /**
     * The rows of a fact page.
     */
    public record FactPageBitmap(N_FactPage factPage, OlapFactsBitmap bitmap) {
    }
}
