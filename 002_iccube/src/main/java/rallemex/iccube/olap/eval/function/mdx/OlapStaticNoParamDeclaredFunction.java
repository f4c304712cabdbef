/*
 * Stores the body's result of a parameterless static function in a volatile field when the
 * function is marked cached. Later calls then return that entity without evaluating again.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A static function without parameters: when cached, its value is evaluated once.
 */
public class OlapStaticNoParamDeclaredFunction extends OlapStaticWithParamDeclaredFunction {

    @Nullable
    private volatile OlapEntity value;

    public OlapStaticNoParamDeclaredFunction(boolean nativeJava, String name, List<OlapDeclaredFunctionParameter> parameters,
                                             OlapInstr body, @Nullable String cubeName, boolean cached) {
        super(nativeJava, name, parameters, body, cubeName, cached);
    }

    @Override
    protected OlapEntity evalBody(OlapEvaluationContext context, List<OlapEntity> values) {
        // Reads the field once into a local, so the null check and the return see the same value.
        // Two threads can both evaluate before either stores, and the later store stays.
        OlapEntity result = value;
        if (result == null) {
            result = super.evalBody(context, values);
            // An uncached function never stores, so each call goes through the superclass and its
            // constrained context again.
            if (isCached()) {
                value = result;
            }
        }
        return result;
    }
}
