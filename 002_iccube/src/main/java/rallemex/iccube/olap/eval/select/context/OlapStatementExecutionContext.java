/*
 * Gives every statement execution its request, the request properties, an optional instruction
 * listener and the schema, all fixed at construction. The prepare mode and the error location are
 * set afterwards by setup. Until setup is called, the statement counts as executed rather than
 * prepared and reports no error location. Permissions and cancellation are read through the
 * request context on each call, so the next check sees a cancel on the request.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.exception.CdErrorLocation;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import org.jetbrains.annotations.Nullable;

/**
 * What the execution of a statement works with: the request, its properties and the schema.
 */
public abstract class OlapStatementExecutionContext implements IOlapEvaluationExceptionContext, IOlapCancellingContext {

    private final OlapEngineRequestContext requestContext;
    private final OlapProperties properties;
    @Nullable
    private final OlapInstrExecListener instrExecListener;
    private final OlapSchema schema;
    /**
     * False until setup is called; setup may be called again and overwrites both this value and
     * the error location.
     */
    private boolean prepareExecutionMode;
    @Nullable
    private CdErrorLocation errorLocation;

    protected OlapStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties properties,
                                            @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        this.requestContext = requestContext;
        this.properties = properties;
        this.instrExecListener = instrExecListener;
        this.schema = schema;
    }

    /**
     * Call after construction and before evaluation reports errors, since getErrorLocation only
     * returns what is given here.
     */
    public void setup(boolean prepareExecutionMode, CdErrorLocation errorLocation) {
        this.prepareExecutionMode = prepareExecutionMode;
        this.errorLocation = errorLocation;
    }

    public OlapEngineRequestContext getRequestContext() {
        return requestContext;
    }

    public OlapProperties getRequestProperties() {
        return properties;
    }

    @Nullable
    public OlapInstrExecListener getInstrExecListener() {
        return instrExecListener;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    /**
     * True when the statement is only prepared (validated): it changes nothing.
     */
    public boolean isPrepareExecutionMode() {
        return prepareExecutionMode;
    }

    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return requestContext.getApplicationPermissions();
    }

    public IOlapSchemasPermission getSchemaPermissions() {
        return requestContext.getSchemasPermissions();
    }

    @Override
    @Nullable
    public CdErrorLocation getErrorLocation() {
        return errorLocation;
    }

    @Override
    public boolean isCancelling() {
        return requestContext.isCancelling();
    }

    @Override
    public void assertNotCancelling(String message) {
        // Throws only while the request is cancelling, with the given text as the exception
        // message; otherwise the call returns and evaluation goes on.
        if (isCancelling()) {
            throw new OlapServerCancelledRequestException(message);
        }
    }
}
