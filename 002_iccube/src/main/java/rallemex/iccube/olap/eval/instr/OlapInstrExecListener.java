package rallemex.iccube.olap.eval.instr;

import rallemex.iccube.olap.entity.OlapEntity;

/**
 * Told of each instruction executed (e.g. to trace an evaluation).
 */
@FunctionalInterface
public interface OlapInstrExecListener {

    /**
     * Called with each executed instruction and the entity it produced.
     */
    void onExecuted(OlapInstr instr, OlapEntity result);
}
