/*
 * Runs a statement in two steps. setupExecutionContext builds the subclass's context for a request
 * and a schema, then prepares it. execute then runs the statement in that context. Subclasses
 * supply the two steps through doSetupExecutionContext and doExecute. A statement asks for read
 * access to the schema unless it overrides getSchemaAccessLockMode.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A statement: executed in the context it sets up for a request and a schema.
 */
public abstract class OlapStatementInstr<C extends OlapStatementExecutionContext> extends OlapInstr {

    protected OlapStatementInstr(OlapInstrLocationRange range) {
        super(range);
    }

    /**
     * A read lock by default; a subclass that needs another mode overrides this method.
     */
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        return IcCubeSchemaAccessLockMode.READ;
    }

    /**
     * @param forValidation prepare only (see isPrepareExecutionMode)
     */
    public C setupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                   @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema, boolean forValidation) {
        // The subclass builds its context first. Only then is setup called on it, with the
        // validation flag and this statement's location as an error location.
        C context = doSetupExecutionContext(requestContext, properties, instrExecutionListener, schema, forValidation);
        context.setup(forValidation, getLocationRange().asErrorLocation());
        return context;
    }

    protected abstract C doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                                 @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema, boolean forValidation);

    public OlapEntity execute(C context) {
        // Nothing is added around doExecute: whatever the subclass returns or throws passes
        // straight through.
        return doExecute(context);
    }

    protected abstract OlapEntity doExecute(C context);
}
