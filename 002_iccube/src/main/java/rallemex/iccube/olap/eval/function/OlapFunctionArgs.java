package rallemex.iccube.olap.eval.function;

/**
 * The arguments a function takes: their count and their types (sets by default).
 */
public class OlapFunctionArgs {

    private final int count;

    public OlapFunctionArgs(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public OlapFunctionArgumentType getType(int pos) {
        // Every position is a set unless a subclass overrides this, as Members does.
        return OlapFunctionArgumentType.SET;
    }
}
