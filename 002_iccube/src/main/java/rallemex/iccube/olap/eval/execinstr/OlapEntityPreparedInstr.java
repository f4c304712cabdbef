/*
 * Prepared instruction that holds an entity resolved while preparing. Every execute returns that
 * entity without reading the evaluation context.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

/**
 * Prepared as the entity it resolved to.
 */
public class OlapEntityPreparedInstr extends OlapPreparedInstr {

    private final OlapEntity entity;

    public OlapEntityPreparedInstr(OlapInstr instr, OlapEntity entity) {
        super(instr);
        this.entity = entity;
    }

    @Override
    public OlapEntity execute(OlapEvaluationContext context) {
        // Returns the same instance on each execution, with no work and no lookup.
        return entity;
    }
}
