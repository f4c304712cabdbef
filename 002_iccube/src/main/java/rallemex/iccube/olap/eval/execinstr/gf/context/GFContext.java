package rallemex.iccube.olap.eval.execinstr.gf.context;

/**
 * The context of the evaluation of a function.
 */
public class GFContext {
}
