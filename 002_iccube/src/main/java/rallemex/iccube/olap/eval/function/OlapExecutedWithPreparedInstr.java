/*
 * Evaluates an instruction by first preparing it against the evaluation context and then executing
 * the prepared form. Preparation runs again on every eval; nothing is kept between calls. Each
 * result, including the null entity, is reported to the context's listener when one is set.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import org.jetbrains.annotations.Nullable;

/**
 * An instruction executed through its prepared form.
 */
public abstract class OlapExecutedWithPreparedInstr<C extends OlapEvaluationContext> extends OlapInstr {

    protected OlapExecutedWithPreparedInstr(OlapInstrLocationRange range) {
        super(range);
    }

    /**
     * Returning null means there is nothing to execute, and eval then yields
     * OlapNullEntity.INSTANCE.
     */
    @Nullable
    protected abstract OlapPreparedInstr doPrepare(IOlapPrepareContext context);

    @Override
    public OlapEntity eval(OlapEvaluationContext context) {
        OlapPreparedInstr prepared = doPrepare(context);
        OlapEntity result = prepared != null ? prepared.execute(context) : OlapNullEntity.INSTANCE;
        OlapInstrExecListener listener = context.getInstrExecListener();
        // The listener is told only after execution succeeds. An exception from prepare or execute
        // skips it.
        if (listener != null) {
            listener.onExecuted(this, result);
        }
        return result;
    }
}
