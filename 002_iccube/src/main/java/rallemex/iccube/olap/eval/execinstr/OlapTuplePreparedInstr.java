package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstr;

/**
 * Prepared as the tuple it resolved to.
 */
public class OlapTuplePreparedInstr extends OlapEntityPreparedInstr {

    public OlapTuplePreparedInstr(OlapInstr instr, OlapTuple tuple) {
        // Executes to this tuple whatever the context.
        super(instr, tuple);
    }
}
