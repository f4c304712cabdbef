package rallemex.iccube.olap.eval.instr;

import rallemex.iccube.olap.eval.function.OlapCreateFunctionStatementInstr;
import rallemex.iccube.olap.eval.function.OlapDropFunctionStatementInstr;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;

/**
 * Walks the instructions of a statement: a visit answers whether the children are visited too.
 */
public interface OlapInstrVisitor {

    default boolean visit(OlapCreateFunctionStatementInstr instr) {
        return true;
    }

    default boolean visit(OlapDropFunctionStatementInstr instr) {
        return true;
    }

    default boolean visit(OlapIdentifierInstr instr) {
        return true;
    }

    /**
     * The overload is chosen by the argument's static type, so visit(this) in OlapInstr.accept
     * always lands here.
     */
    default boolean visit(OlapInstr instr) {
        return true;
    }
}
