/*
 * Runs a function declared in MDX. eval checks the argument count and evaluates every argument
 * eagerly in the caller's context. evalBody then evaluates the body with the parameters bound to
 * those values. Subclasses override evalBody to change the context or to cache the result.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

/**
 * A function declared by CREATE FUNCTION: its body is evaluated where it is called, with its
 * parameters bound to the arguments.
 */
public class OlapDeclaredFunction extends OlapFunction {

    private final List<OlapDeclaredFunctionParameter> parameters;
    private final OlapInstr body;

    public OlapDeclaredFunction(String name, List<OlapDeclaredFunctionParameter> parameters, OlapInstr body) {
        // Expected count equals the parameter count. The OlapFunctionArgs default then reports
        // every argument type as SET.
        super(name, new OlapFunctionArgs(parameters.size()));
        this.parameters = List.copyOf(parameters);
        this.body = body;
    }

    public boolean isNativeJava() {
        return false;
    }

    @Override
    public OlapEntity eval(OlapEvaluationContext context, List<OlapInstr> args) {
        if (args.size() != parameters.size()) {
            throw new OlapEvaluationException(context, OlapErrorCode.FUNCTION_ARGUMENT_COUNT, getName(), parameters.size(), args.size());
        }
        // Arguments are evaluated left to right, each once, before the body runs, including
        // arguments the body never uses.
        return evalBody(context, args.stream().map(arg -> arg.eval(context)).toList());
    }

    protected OlapEntity evalBody(OlapEvaluationContext context, List<OlapEntity> values) {
        // Parameters and values are matched by position.
        return context.evalWithParameters(parameters, values, body);
    }
}
