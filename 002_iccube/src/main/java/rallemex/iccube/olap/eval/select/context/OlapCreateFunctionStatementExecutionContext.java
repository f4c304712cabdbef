/*
 * Execution context for a CREATE FUNCTION statement. It adds nothing to the base statement context
 * except isForPhaseI, which answers false.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapCreateFunctionStatementExecutionContext extends OlapStatementExecutionContext {

    public OlapCreateFunctionStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties properties,
                                                       @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        // The request, properties, optional listener and schema go unchanged to the base
        // constructor.
        super(requestContext, properties, instrExecListener, schema);
    }

    /**
     * Declarations run in one phase: the native code phase (I) never applies.
     */
    public boolean isForPhaseI() {
        // Always false, whatever the schema or request.
        return false;
    }
}
