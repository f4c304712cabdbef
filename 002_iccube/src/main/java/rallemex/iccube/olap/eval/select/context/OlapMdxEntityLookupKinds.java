package rallemex.iccube.olap.eval.select.context;

/**
 * What an identifier may resolve to, as a tuple item number: ALL for any entity.
 */
public final class OlapMdxEntityLookupKinds {

    /**
     * Constants only: the private constructor keeps the class from being instantiated.
     */
    public static final int ALL = -1;

    private OlapMdxEntityLookupKinds() {
    }
}
