package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;

/**
 * The context functions are evaluated in (the evaluation context of the statement).
 */
public abstract class GFContext implements IOlapEvaluationExceptionContext {

    /**
     * Subclasses must also be OlapEvaluationContext: GFFunctionArgs casts every context to it.
     */
    public abstract int getInternalTupleListCountCJ();
}
