package rallemex.iccube.ux.common.query;

/**
 * A console request whose parameters do not make a query (a bad value, malformed table options).
 */
public class UxQueryParserException extends Exception {

    private static final long serialVersionUID = -3141950871324470214L;

    /**
     * The message becomes the text of the 400 answer the servlet sends.
     */
    public UxQueryParserException(String message) {
        super(message);
    }
}
