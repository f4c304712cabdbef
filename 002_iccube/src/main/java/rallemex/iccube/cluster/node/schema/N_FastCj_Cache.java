package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;

/**
 * The filter members of a crossjoin reduction: the tuples of the next set must have facts together
 * with them.
 */
public class N_FastCj_Cache {

    /**
     * The tuple the next set's tuples must share fact rows with.
     */
    private final S_FactTupleDef filterMembers;

    public N_FastCj_Cache(S_FactTupleDef filterMembers) {
        this.filterMembers = filterMembers;
    }

    public S_FactTupleDef getFilterMembers() {
        return filterMembers;
    }
}
