package rallemex.iccube.ux.common.reply;

/**
 * The content of a file sent as an attachment, with its content type.
 */
public record UxFileWrapper(String contentType, byte[] content) {

    /**
     * The charset matches the UTF-8 bytes UxTable writes.
     */
    public static final String CSV_CONTENT_TYPE = "text/csv; charset=UTF-8";
}
