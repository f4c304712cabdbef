package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

/**
 * An instruction once prepared (its identifiers resolved): it executes without resolving again.
 */
public abstract class OlapPreparedInstr {

    private final OlapInstr instr;

    protected OlapPreparedInstr(OlapInstr instr) {
        this.instr = instr;
    }

    /**
     * The instruction this was prepared from.
     */
    public OlapInstr getInstr() {
        return instr;
    }

    /**
     * Runs against the context given; implementations may ignore it, as the entity ones do.
     */
    public abstract OlapEntity execute(OlapEvaluationContext context);
}
