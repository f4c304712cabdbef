package rallemex.iccube.olap.eval.execinstr.gf.tuple;

/**
 * Which tuples an evaluation sees: all of them, or only the visible ones (visual totals).
 */
public enum GFEvalTupleVisibility {
    ALL,
    VISIBLE,
}
