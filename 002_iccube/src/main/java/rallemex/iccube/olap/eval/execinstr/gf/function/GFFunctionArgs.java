/*
 * Wraps the argument instructions of a function call and evaluates each one only when asked, by
 * position. Methods that evaluate cast the GFContext they receive to OlapEvaluationContext, so
 * callers must pass an evaluation context. Errors about one argument are located at that
 * argument's own source range rather than at the whole call.
 */
package rallemex.iccube.olap.eval.execinstr.gf.function;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The arguments of a function call, evaluated on demand.
 */
public class GFFunctionArgs {

    private final List<OlapInstr> args;

    public GFFunctionArgs(List<OlapInstr> args) {
        this.args = args;
    }

    public OlapEntity eval(GFContext context, int pos) {
        // Nothing is cached. Calling this twice for the same position evaluates the argument
        // twice, and a position out of range throws IndexOutOfBoundsException.
        return args.get(pos).eval((OlapEvaluationContext) context);
    }

    public String toMdxStringExpression(GFContext context, int pos) {
        // Evaluates the argument and uses the entity's toString as its text.
        return eval(context, pos).toString();
    }

    public IOlapEvaluationExceptionContext getErrorContext(GFContext context, int pos) {
        // The lambda reads the location only when the error asks for it. The context parameter is
        // not used.
        return () -> args.get(pos).getLocationRange().asErrorLocation();
    }

    /**
     * Evaluates the MDX text (an identifier) where the argument stands.
     */
    public OlapEntity executeNameToSetMdxExpression(GFContext context, OlapFunction function, int pos, String mdx, String usage) {
        OlapEvaluationContext evalContext = (OlapEvaluationContext) context;
        // Compiles the text as an identifier and places it at the argument's location, so errors
        // in resolving it point at that argument. The function and usage parameters are not read.
        return new OlapIdentifierInstr(args.get(pos).getLocationRange(), evalContext.compileIdentifier(mdx)).eval(evalContext);
    }

    /**
     * The entity as a set (a member or a tuple is a set of one tuple), else null.
     */
    @Nullable
    public OlapTupleSet toNameSetIfApplicable(GFContext context, OlapEntity entity) {
        // Delegates wholly to OlapEvaluationContext.asSet. The context parameter is not used.
        return OlapEvaluationContext.asSet(entity);
    }

    public OlapTupleSet toSet(GFContext context, int pos) {
        OlapEntity entity = eval(context, pos);
        OlapTupleSet set = OlapEvaluationContext.asSet(entity);
        // The mismatch helper always throws, so the cast only satisfies the return type. For
        // example, a scalar argument at position 0 reports expected "set" at argument 1.
        return set != null ? set : (OlapTupleSet) onFunctionArgTypeMismatchError(context, pos, "set", entity.getFriendlyTypeName());
    }

    /**
     * @throws OlapEvaluationException always
     */
    public Object onFunctionArgTypeMismatchError(GFContext context, int pos, String expected, String actual) {
        // Positions are reported one-based: argument 0 appears as 1 in the message.
        throw new OlapEvaluationException(getErrorContext(context, pos), OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, pos + 1, expected, actual);
    }
}
