/*
 * Per-tuple non-empty check: addAndClear loads a tuple, isNoEmpty answers for it, and emptiness
 * and always-zero are its negation.
 */
package rallemex.iccube.cluster.node.facts;

public interface N_IFastNoEmpty extends IBaseFastNoEmpty {
    @Override
    default boolean isAlwaysZero() {
        return isEmpty();
    }

    default boolean isEmpty() {
        return !isNoEmpty();
    }

	boolean isNoEmpty();
    void addAndClear(N_FactPage factPage, int tupleIdx);
    N_IFastNoEmpty clone();
}
