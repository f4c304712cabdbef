/*
 * Evaluates a declared function whose body is run in a constrained context derived from the
 * caller's context for this function. The arguments were already evaluated in the caller's own
 * context. It also records whether the function is native Java, the optional cube it belongs to,
 * and whether its result may be cached; OlapStaticNoParamDeclaredFunction reads that last flag.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A static function: its body depends on its arguments only, and is evaluated in a constrained
 * context that refuses the statement's own information.
 */
public class OlapStaticWithParamDeclaredFunction extends OlapDeclaredFunction {

    private final boolean nativeJava;
    @Nullable
    private final String cubeName;
    /**
     * Read only through isCached. The storing is done in OlapStaticNoParamDeclaredFunction.
     */
    private final boolean cached;

    public OlapStaticWithParamDeclaredFunction(boolean nativeJava, String name, List<OlapDeclaredFunctionParameter> parameters,
                                               OlapInstr body, @Nullable String cubeName, boolean cached) {
        super(name, parameters, body);
        this.nativeJava = nativeJava;
        this.cubeName = cubeName;
        this.cached = cached;
    }

    @Override
    public boolean isNativeJava() {
        return nativeJava;
    }

    @Nullable
    public String getCubeName() {
        return cubeName;
    }

    public boolean isCached() {
        return cached;
    }

    @Override
    protected OlapEntity evalBody(OlapEvaluationContext context, List<OlapEntity> values) {
        // Only the body is constrained. eval has already evaluated the arguments in the
        // unconstrained context.
        return super.evalBody(context.createConstrainedExecutionContext(this), values);
    }
}
