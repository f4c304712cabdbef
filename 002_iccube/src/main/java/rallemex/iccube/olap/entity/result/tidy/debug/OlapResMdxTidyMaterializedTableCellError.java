package rallemex.iccube.olap.entity.result.tidy.debug;

/**
 * The error of one cell: its code (an error code's getValue()) and its message.
 */
public class OlapResMdxTidyMaterializedTableCellError {
    private final String errorCode;
    private final String errorDescription;

    /**
     * errorCode holds an OlapErrorCode's getValue() text; assertOnError compares it against that.
     */
    public OlapResMdxTidyMaterializedTableCellError(String errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
