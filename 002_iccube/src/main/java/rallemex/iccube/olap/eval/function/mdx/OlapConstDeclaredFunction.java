/*
 * Declares a named constant as a parameterless static function. Its body runs in a constrained
 * context, and only once when cached is set.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.List;

/**
 * A constant: a static function without parameters.
 */
public class OlapConstDeclaredFunction extends OlapStaticNoParamDeclaredFunction {

    public OlapConstDeclaredFunction(String name, OlapInstr body, boolean cached) {
        // Not native Java and bound to no cube.
        super(false, name, List.of(), body, null, cached);
    }
}
