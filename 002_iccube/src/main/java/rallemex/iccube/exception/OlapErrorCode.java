package rallemex.iccube.exception;

import rallemex.common.exception.ICdErrorCode;

/**
 * Error codes of the OLAP engine; the parameters each code takes are given by its message
 * (OlapBabylonService).
 */
public enum OlapErrorCode implements ICdErrorCode {

    UNKNOWN_DIMENSION_HIERARCHY,
    UNKNOWN_ENTITY_DIMENSION,
    UNKNOWN_ENTITY_HIERARCHY,
    UNKNOWN_ENTITY_LEVEL,
    UNKNOWN_ENTITY,
    UNKNOWN_MEASURE,
    PROPERTY_TYPE_MISMATCH,
    CONSTRAINED_VIOLATED,
    NOT_AUTHORIZED,
    MDX_EXPRESSION_EXPECTED,
    MDX_SYNTAX_ERROR,
    UNKNOWN_CUBE,
    UNKNOWN_FUNCTION,
    FUNCTION_ARGUMENT_COUNT,
    FUNCTION_ARGUMENT_TYPE_MISMATCH,
    ;

    @Override
    public String getValue() {
        // The value is the constant's name, so renaming a constant changes the code reported and
        // the message it maps to.
        return name();
    }
}
