package rallemex.iccube.olap.entity.properties.cell;

/**
 * A property of the cells a statement asks for.
 */
public enum OlapCellProperty {
    /**
     * DEFAULT_EX lists all three constants, in this order.
     */
    VALUE,
    FORMATTED_VALUE,
    FORMAT_STRING,
}
