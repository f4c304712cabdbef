package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

/**
 * A fast crossjoin as the cluster knows it; created once the cluster holds its context.
 */
public class S_FastCrossjoinContextRef {

    private final OlapFastCrossjoinContext crossjoin;
    /**
     * Volatile so that setCreated on one thread is seen by isCreated on another. It is never reset
     * to false.
     */
    private volatile boolean created;

    public S_FastCrossjoinContextRef(OlapFastCrossjoinContext crossjoin) {
        this.crossjoin = crossjoin;
    }

    public OlapFastCrossjoinContext getCrossjoin() {
        return crossjoin;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated() {
        created = true;
    }
}
