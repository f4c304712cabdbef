package rallemex.iccube.olap.schema.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of the loading of facts: how often and how long the pages' locks were waited for.
 */
public class OlapSchemaFactsBuilderStats {

    /**
     * Atomic, because all the worker threads of one loadFacts call share one instance.
     */
    private final AtomicLong pageLockCount = new AtomicLong();
    private final AtomicLong pageLockNS = new AtomicLong();

    public void onPageLock() {
        pageLockCount.incrementAndGet();
    }

    public void onPageLockNS(long durationNS) {
        // A running total over all waits. Dividing it by getPageLockCount gives the mean wait.
        pageLockNS.addAndGet(durationNS);
    }

    public long getPageLockCount() {
        return pageLockCount.get();
    }

    public long getPageLockNS() {
        return pageLockNS.get();
    }
}
