/*
 * Base for functions that produce sets or other non-scalar entities. eval checks the argument
 * count, then passes the context and lazily evaluated arguments to evalForCluster, which each
 * subclass implements.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

/**
 * A function returning a non-scalar entity (e.g. a set).
 */
public abstract class OlapNonScalarEntityFunction extends OlapFunction {

    protected OlapNonScalarEntityFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    public abstract OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args);

    @Override
    public OlapEntity eval(OlapEvaluationContext context, List<OlapInstr> args) {
        // Checks the count before any argument is evaluated. For example, CrossJoin called with
        // three arguments reports its name, 2 expected and 3 given.
        if (args.size() != getArgs().getCount()) {
            throw new OlapEvaluationException(context, OlapErrorCode.FUNCTION_ARGUMENT_COUNT, getName(), getArgs().getCount(), args.size());
        }
        // The evaluation context is passed on as the GFContext. GFFunctionArgs casts it back when
        // it evaluates an argument.
        return evalForCluster(context, new GFFunctionArgs(args));
    }
}
