/*
 * Runs an MDX CREATE FUNCTION statement. It turns the parsed name, parameters and body into a
 * declared-function object and adds that object to the schema's function repository. Setup builds
 * an execution context whose engine properties are overridden by the statement's own properties.
 * Execution then checks the builder permission and returns a placeholder result in preparation
 * mode. Otherwise it picks one of four function kinds from the constant and staticEvaluation
 * flags. For a native-Java function it generates byte code before adding the function and
 * registers that code only after the add. The result reports the schema and the function name.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.javacompiler.CompiledCode;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResCreateFunctionBlankStatementDataSet;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.mdx.OlapConstDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticNoParamDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapStaticWithParamDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateFunctionStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepository;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedReturnValue")
public class OlapCreateFunctionStatementInstr extends OlapCreateStatementInstr<OlapCreateFunctionStatementExecutionContext> {

    /**
     * Source range of the function identifier alone, passed to the repository when the function is
     * added; the whole statement range goes to the superclass instead.
     */
    private final OlapInstrLocationRange idRange;
    /**
     * Checked before staticEvaluation in doExecute, so a constant function ignores
     * staticEvaluation and never receives argNames or cubeName.
     */
    private final boolean constant;
    private final boolean staticEvaluation;
    private final String name;
    private final List<OlapDeclaredFunctionParameter> argNames;
    private final OlapInstr body;

    /**
     * Only the two static-evaluation variants receive this cube name; constant and plain functions
     * are built without it.
     */
    @Nullable
    private final String cubeName;
    /**
     * Forwarded to the constant and static variants only; a plain declared function is built
     * without any caching flag.
     */
    private final boolean cached;

    public OlapCreateFunctionStatementInstr(OlapInstrLocationRange idRange,
                                            OlapInstrLocationRange range,
                                            boolean constant,
                                            boolean staticEvaluation,
                                            String name,
                                            List<OlapDeclaredFunctionParameter> argNames,
                                            OlapInstr body,
                                            @Nullable String cubeName, boolean cached) {
        super(range);
        this.idRange = idRange;
        this.constant = constant;
        this.staticEvaluation = staticEvaluation;
        this.name = name;
        this.argNames = argNames;
        this.body = body;
        this.cubeName = cubeName;
        this.cached = cached;
        // The body gets this statement as its parent at construction, before it can be visited or
        // executed.
        this.body.setParent(this);
    }

    @Override
    public String typeForError() {
        return "CREATE FUNCTION";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The body is visited only when the visitor accepts this node, so a visitor can skip
        // function bodies by returning false.
        if (v.visit(this)) {
            body.accept(v);
        }
    }

    @Override
    protected OlapCreateFunctionStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                                  @Nullable List<OlapProperty> properties,
                                                                                  @Nullable OlapInstrExecListener instrExecutionListener,
                                                                                  OlapSchema schema,
                                                                                  boolean forValidation) {
        // Statement-level properties are layered over the engine defaults for this statement's
        // context only.
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapCreateFunctionStatementExecutionContext(requestContext, props, instrExecutionListener, schema);

    }

    @Override
    protected OlapEntity doExecute(OlapCreateFunctionStatementExecutionContext context) {
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        // The permission check comes before the preparation-mode check, so even a prepare request
        // is refused without builder rights.
        if (!perms.isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }

        OlapSchema schema = context.getSchema();
        // In preparation mode nothing is built or added; the blank result carries "preparing"
        // where the function name would go.
        if (context.isPrepareExecutionMode()) {
            // no action in preparation mode
            return new OlapResCreateFunctionBlankStatementDataSet(schema.getName(),
                    "?",
                    "preparing");
        }

        OlapDeclaredFunction function;
        // Selection example: constant=true always gives a constant function; constant=false with
        // staticEvaluation=true and an empty argNames gives the no-parameter static kind, and one
        // or more parameters give the with-parameter kind; both flags false gives a plain declared
        // function.
        if (constant) {
            function = new OlapConstDeclaredFunction(name, body, cached);
        } else if (staticEvaluation) {
            if (argNames.isEmpty()) {
                function = new OlapStaticNoParamDeclaredFunction(false, name, argNames, body, cubeName, cached);
            } else {
                function = new OlapStaticWithParamDeclaredFunction(false, name, argNames, body, cubeName, cached);
            }
        } else {
            function = new OlapDeclaredFunction(name, argNames, body);
        }

        OlapSchemaFunctionRepository repository = schema.getFunctionRepository();

        CompiledCode javaNativeCode = null;
        if (function.isNativeJava()) {
            boolean forPhaseI = context.isForPhaseI();
            if (!forPhaseI) {
                javaNativeCode = schema.generateNativeFunctionByteCode(context, function);
            }
        }

        // phase-II
        repository.addDeclaredFunctionIfNotContained(idRange, context.getSchemaPermissions(), function);

        // Native code is registered only after the function has been added to the repository, and
        // only when code was generated above.
        if (javaNativeCode != null) {
            // phase-III
            schema.registerNativeFunctions(javaNativeCode);
        }

        // Called after the schema has changed, with the flag set to true.
        onScriptStatementApplied(context, schema, true);

        // The result reports the name held by the built function object, not the raw statement
        // name.
        return new OlapResCreateFunctionBlankStatementDataSet(schema.getName(),
                "?",
                function.getName());
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE FUNCTION : " + name;
    }

}
