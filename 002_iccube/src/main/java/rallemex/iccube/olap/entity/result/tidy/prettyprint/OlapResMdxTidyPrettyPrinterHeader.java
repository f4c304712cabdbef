package rallemex.iccube.olap.entity.result.tidy.prettyprint;

/**
 * The header lines of a pretty printed tidy table, in print order.
 */
public enum OlapResMdxTidyPrettyPrinterHeader {
    /**
     * prettyPrint emits these lines in this declaration order, so the order here is the print
     * order.
     */
    NAME,
    TYPE,
    SUB_TYPE,
    FORMAT_STRING,
    SEPARATOR,
}
