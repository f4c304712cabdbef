/*
 * Evaluates to the scalar value it was built with, whatever the context.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

/**
 * A number or a string.
 */
public class OlapLiteralInstr extends OlapInstr {

    private final OlapScalarEntity value;

    public OlapLiteralInstr(OlapInstrLocationRange range, OlapScalarEntity value) {
        super(range);
        this.value = value;
    }

    @Override
    public String typeForError() {
        return "LITERAL";
    }

    @Override
    public OlapEntity eval(OlapEvaluationContext context) {
        // The same instance is returned on every evaluation, and the context is never read.
        return value;
    }
}
