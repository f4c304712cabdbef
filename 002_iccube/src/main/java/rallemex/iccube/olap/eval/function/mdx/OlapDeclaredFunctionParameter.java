package rallemex.iccube.olap.eval.function.mdx;

/**
 * A parameter of a declared function: in the body, its name stands for the argument.
 */
public record OlapDeclaredFunctionParameter(String name) {
}
