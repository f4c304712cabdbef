package rallemex.iccube.olap.eval.script;

/**
 * A script statement just applied to a schema (e.g. CREATE FUNCTION), as told to the roles.
 */
public class OlapScriptInformation {

    /**
     * Also what toString returns, so the information prints as its statement.
     */
    private final String statement;

    /**
     * @param statement the statement as written for the debugger (e.g. "CREATE FUNCTION : f")
     */
    public OlapScriptInformation(String statement) {
        this.statement = statement;
    }

    public String getStatement() {
        return statement;
    }

    @Override
    public String toString() {
        return statement;
    }
}
