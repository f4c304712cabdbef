/*
 * Execution context for a DROP FUNCTION statement. It adds no behavior to the base statement
 * context.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapDropFunctionStatementExecutionContext extends OlapStatementExecutionContext {

    public OlapDropFunctionStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties properties,
                                                     @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        // The request, properties, optional listener and schema go unchanged to the base
        // constructor.
        super(requestContext, properties, instrExecListener, schema);
    }
}
