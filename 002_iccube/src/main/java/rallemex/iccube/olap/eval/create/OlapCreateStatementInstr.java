/*
 * Base for script statement instructions that add to the schema. Every subclass inherits the WRITE
 * schema access lock mode from getSchemaAccessLockMode unless it overrides that method. The
 * location range passes straight to the superclass.
 */
package rallemex.iccube.olap.eval.create;

import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapStatementExecutionContext;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

/**
 * A CREATE statement: it adds to the schema, under a write lock.
 */
public abstract class OlapCreateStatementInstr<C extends OlapStatementExecutionContext> extends OlapScriptCommandStatementInstr<C> {

    protected OlapCreateStatementInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // The same mode is returned for every CREATE statement, whatever it creates.
        return IcCubeSchemaAccessLockMode.WRITE;
    }
}
