package rallemex.iccube.olap.eval.execinstr;

import org.jetbrains.annotations.Nullable;

/**
 * The prepared form of an instruction, once set.
 */
public class OlapPreparedInstrRef {

    @Nullable
    private OlapPreparedInstr prepared;

    /**
     * Null until set is called.
     */
    @Nullable
    public OlapPreparedInstr get() {
        return prepared;
    }

    /**
     * Replaces any earlier prepared form.
     */
    public void set(OlapPreparedInstr prepared) {
        this.prepared = prepared;
    }
}
