/*
 * Evaluates a function call by name: the engine's built-in functions are tried first, then the
 * functions declared in the schema. The function found runs with the argument instructions
 * unevaluated, so each function decides how and whether to evaluate them. The constructor makes
 * this call the parent of every argument.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

/**
 * f(args): a function of the engine, else a function declared in the schema.
 */
public class OlapFunctionCallInstr extends OlapInstr {

    private final String name;
    private final List<OlapInstr> args;

    public OlapFunctionCallInstr(OlapInstrLocationRange range, String name, List<OlapInstr> args) {
        super(range);
        this.name = name;
        this.args = args;
        // The argument list is stored as passed, not copied, so later changes to that list show up
        // here.
        args.forEach(arg -> arg.setParent(this));
    }

    public String getName() {
        return name;
    }

    public List<OlapInstr> getArgs() {
        return args;
    }

    @Override
    public String typeForError() {
        return "FUNCTION " + name;
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The arguments are visited only when the visitor answers true for this call.
        if (v.visit(this)) {
            args.forEach(arg -> arg.accept(v));
        }
    }

    @Override
    public OlapEntity eval(OlapEvaluationContext context) {
        // A built-in function hides a declared function of the same name, because the schema is
        // searched only when the built-in lookup finds nothing.
        OlapFunction function = context.lookupRegularFunction(name);
        if (function == null) {
            function = context.lookupDeclaredFunction(name);
        }
        // A function the context refuses is reported exactly like an unknown name.
        // onInstrExecutionError always throws, so the cast never runs.
        if (function == null || !context.isAcceptingFunctionCall(function)) {
            return (OlapEntity) onInstrExecutionError(context, OlapErrorCode.UNKNOWN_FUNCTION, name);
        }
        return function.eval(context, args);
    }
}
