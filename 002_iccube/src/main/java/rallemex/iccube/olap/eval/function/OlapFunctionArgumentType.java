package rallemex.iccube.olap.eval.function;

/**
 * What a function's argument is: a value (e.g. a string), a set, or any entity.
 */
public enum OlapFunctionArgumentType {
    VALUE,
    SET,
    /**
     * Members takes ENTITY: its argument is a level, hierarchy or dimension.
     */
    ENTITY,
}
