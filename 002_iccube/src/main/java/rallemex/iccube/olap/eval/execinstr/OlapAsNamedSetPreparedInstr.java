package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

/**
 * A set named in an expression (set AS name): later identifiers of that name resolve to it.
 */
public class OlapAsNamedSetPreparedInstr extends OlapPreparedInstr {

    private final String name;
    private final OlapNonScalarEntity set;

    public OlapAsNamedSetPreparedInstr(OlapInstr instr, String name, OlapNonScalarEntity set) {
        super(instr);
        this.name = name;
        this.set = set;
    }

    public String getName() {
        return name;
    }

    @Override
    public OlapEntity execute(OlapEvaluationContext context) {
        // Gives back the set held since preparation; the context is ignored, so the set is not
        // evaluated again.
        return set;
    }
}
