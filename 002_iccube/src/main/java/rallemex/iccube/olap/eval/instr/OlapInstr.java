package rallemex.iccube.olap.eval.instr;

import rallemex.common.exception.ICdErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * An instruction of a compiled MDX statement: an expression or a statement.
 */
public abstract class OlapInstr {

    private final OlapInstrLocationRange range;
    /**
     * Null for a statement, and for any instruction until the instruction containing it is
     * constructed.
     */
    @Nullable
    private OlapInstr parent;

    protected OlapInstr(OlapInstrLocationRange range) {
        this.range = range;
    }

    public OlapInstrLocationRange getLocationRange() {
        return range;
    }

    @Nullable
    public OlapInstr getParent() {
        return parent;
    }

    public void setParent(OlapInstr parent) {
        this.parent = parent;
    }

    /**
     * The label used in error messages and, unless overridden, in the debugger text.
     */
    public abstract String typeForError();

    public String toStringForDebugger() {
        return typeForError();
    }

    /**
     * Whether the instruction may run in a constrained context (a static function's body).
     */
    public boolean isConstrainedEnabled() {
        return true;
    }

    /**
     * The visit of a leaf. Instructions with children override this and visit them only when visit
     * returns true.
     */
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    public OlapEntity eval(OlapEvaluationContext context) {
        // Only instructions that are expressions override eval.
        throw new UnsupportedOperationException(typeForError() + " is not an expression");
    }

    /**
     * @throws OlapEvaluationException always, located at this instruction
     */
    protected Object onInstrExecutionError(Object context, ICdErrorCode code, Serializable... params) {
        // Declared to return Object so a caller can use it in a return with a cast; it never
        // returns.
        throw new OlapEvaluationException(range.asErrorLocation(), code, params);
    }
}
