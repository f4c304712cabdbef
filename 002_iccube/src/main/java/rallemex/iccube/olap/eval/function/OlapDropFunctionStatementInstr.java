/*
 * Runs an MDX DROP FUNCTION statement, removing each listed declared function from the schema. The
 * statement asks for write access to the schema. Setup mirrors CREATE FUNCTION, overriding engine
 * properties with the statement's own properties. Execution checks drop authorization and returns
 * a placeholder result in preparation mode. Otherwise it removes the names in list order and
 * reports them as one comma-joined string.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResDropFunctionBlankStatementDataSet;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapDropFunctionStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDropFunctionStatementInstr extends OlapScriptCommandStatementInstr<OlapDropFunctionStatementExecutionContext> {

    /**
     * Function names in statement order; this order drives both the removals and the reported
     * string.
     */
    private final List<String> names;

    public OlapDropFunctionStatementInstr(OlapInstrLocationRange range, List<String> names) {
        super(range);
        this.names = names;
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // WRITE mode is requested because execution removes functions from the schema.
        return IcCubeSchemaAccessLockMode.WRITE;
    }

    @Override
    public String typeForError() {
        return "DROP FUNCTION";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // No child instructions exist, so only this node is visited.
        v.visit(this);
    }

    @Override
    protected OlapDropFunctionStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                                @Nullable List<OlapProperty> properties,
                                                                                @Nullable OlapInstrExecListener instrExecutionListener,
                                                                                OlapSchema schema,
                                                                                boolean forValidation) {
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapDropFunctionStatementExecutionContext(requestContext, props, instrExecutionListener, schema);

    }

    @Override
    protected OlapEntity doExecute(OlapDropFunctionStatementExecutionContext context) {
        // Authorization is checked before the preparation-mode test, so an unauthorized prepare
        // request also fails.
        assertAuthorizationForDropStatement(context);

        OlapSchema schema = context.getSchema();
        if (context.isPrepareExecutionMode()) {
            // no action in preparation mode
            return new OlapResDropFunctionBlankStatementDataSet(schema.getName(),
                    "?",
                    "preparing");
        }

        StringBuilder sb = new StringBuilder();

        // Example: names [f1, f2] give "f1,f2", because a comma is added only once the builder
        // already holds text. An empty list gives an empty string and removes nothing, but still
        // reaches onScriptStatementApplied.
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(name);

            // Each removal reports errors at the statement's error location. If one removal
            // throws, names earlier in the list are already removed and onScriptStatementApplied
            // is not reached.
            schema.removeDeclaredFunction(context.getErrorLocation(), context.getSchemaPermissions(), name);
        }

        // Runs once after all removals rather than once per name.
        onScriptStatementApplied(context, schema, true);

        return new OlapResDropFunctionBlankStatementDataSet(schema.getName(),
                "?",
                sb.toString());
    }

    @Override
    public String toStringForDebugger() {
        return "DROP FUNCTION : " + names.toString();
    }

}
