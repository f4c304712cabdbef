/*
 * Base of MDX functions. It keeps the name used in error messages and the description of the
 * accepted arguments. Subclasses receive the argument instructions unevaluated and choose when,
 * and whether, to evaluate each one.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

/**
 * An MDX function, called with instructions as its arguments.
 */
public abstract class OlapFunction {

    private final String name;
    private final OlapFunctionArgs args;

    protected OlapFunction(String name, OlapFunctionArgs args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public OlapFunctionArgs getArgs() {
        return args;
    }

    /**
     * Arguments arrive as instructions, so a subclass can evaluate some arguments lazily, several
     * times, or not at all.
     */
    public abstract OlapEntity eval(OlapEvaluationContext context, List<OlapInstr> args);

    /**
     * @throws OlapFunctionEvaluationException always
     */
    protected Object onFunctionError(IOlapEvaluationExceptionContext context, OlapErrorCode code) {
        // Puts the function's name as the first error parameter. It is declared to return Object
        // so that callers can write return onFunctionError(...) anywhere, yet it never returns.
        throw new OlapFunctionEvaluationException(context, name, code);
    }
}
