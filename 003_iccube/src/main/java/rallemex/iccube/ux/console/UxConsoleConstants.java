package rallemex.iccube.ux.console;

/**
 * The names the console requests use: {@code ?query=<QueryName>} and the parameters every query
 * may take.
 */
public final class UxConsoleConstants {

    /**
     * The request parameter naming the query (a {@link QueryName}).
     */
    public static final String QUERY_PARAM = "query";

    /**
     * The request parameter holding the table options as JSON (UxTableOptions).
     */
    public static final String TABLE_OPTIONS_PARAM = "tableOptions";

    private UxConsoleConstants() {
    }

    /**
     * The console queries.
     */
    public enum QueryName {
        /**
         * These constant names are what ?query= must give, exactly, case included; the servlet
         * looks them up by name().
         */
        AIDiscussions,
        AIServerStatus,
        MCPServerStatus,
        MCPServerCreateToken,
    }
}
