package rallemex.common.javacompiler;

/**
 * The byte code of a compiled Java class.
 */
public record CompiledCode(String className, byte[] byteCode) {
}
