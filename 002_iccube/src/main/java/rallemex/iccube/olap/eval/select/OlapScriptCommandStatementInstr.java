/*
 * Base of the statements that change a schema from its script. It gives them a builder-permission
 * check for drop statements. It also gives a hook that tells the request's role permissions about
 * each applied statement, using the statement's debugger text to describe it.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.eval.select.context.OlapStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

/**
 * A statement of a schema's script (e.g. declaring or dropping functions): it changes the schema.
 */
public abstract class OlapScriptCommandStatementInstr<C extends OlapStatementExecutionContext> extends OlapStatementInstr<C> {

    protected OlapScriptCommandStatementInstr(OlapInstrLocationRange range) {
        super(range);
    }

    protected void assertAuthorizationForDropStatement(C context) {
        // Without the application's builder permission, the drop fails with NOT_AUTHORIZED, naming
        // "app.builder".
        if (!context.getApplicationPermissions().isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }
    }

    /**
     * Tells the role's permissions that the schema changed.
     */
    protected void onScriptStatementApplied(C context, OlapSchema schema, boolean applied) {
        // A statement that changed nothing (applied is false) is not reported to the role
        // permissions.
        if (applied) {
            context.getRequestContext().getRolePermissions().onSchemaScriptStatementApplied(context.getRequestContext(), schema,
                    new OlapScriptInformation(toStringForDebugger()));
        }
    }
}
