package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOne;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * The fact storage's side of a fast crossjoin: the tuple lists of the crossjoin (the initial
 * sets), the global filter of each fact page and the cached bitmaps of the tuples.
 */
public class N_FastCrossjoinContext implements N_CancellingContext {

    /**
     * Read and written only under this object's lock. The concurrent maps below need no lock.
     */
    private final List<S_FactTuplesDef> initialSets = new ArrayList<>();
    private final int initialNonEmptyMaxRow;
    @Nullable
    private final ExecutorService reducerMTPool;
    private final BooleanSupplier stopCalculating;
    private final BooleanSupplier cancelling;
    private final Map<N_FactPage, IFactsBitmapOrTor> globalFilters = new ConcurrentHashMap<>();
    /**
     * Cached tuple bitmaps per page, then per set index. They are cleared whenever the sets
     * change, since an index then points to other tuples.
     */
    private final Map<N_FactPage, Map<Integer, BitmapCache>> bitmapCaches = new ConcurrentHashMap<>();

    public N_FastCrossjoinContext(int initialNonEmptyMaxRow, @Nullable ExecutorService reducerMTPool,
                                  BooleanSupplier stopCalculating, BooleanSupplier cancelling) {
        this.initialNonEmptyMaxRow = initialNonEmptyMaxRow;
        this.reducerMTPool = reducerMTPool;
        this.stopCalculating = stopCalculating;
        this.cancelling = cancelling;
    }

    /**
     * The cached bitmaps are dropped along with the sets they were keyed on.
     */
    public synchronized void setInitialSets(List<S_FactTuplesDef> sets) {
        initialSets.clear();
        initialSets.addAll(sets);
        bitmapCaches.clear();
    }

    public synchronized S_FactTuplesDef getInitialSet(int setIndex) {
        return initialSets.get(setIndex);
    }

    public synchronized int getInitialSetCount() {
        return initialSets.size();
    }

    /**
     * A value of zero or less means no limit.
     */
    public int getInitialNonEmptyMaxRow() {
        return initialNonEmptyMaxRow;
    }

    @Nullable
    public ExecutorService getReducerMTPool() {
        return reducerMTPool;
    }

    public boolean stopCalculating() {
        // Cancelling also stops the calculation. Stopping alone does not count as cancelling.
        return stopCalculating.getAsBoolean() || cancelling.getAsBoolean();
    }

    @Override
    public boolean isCancelling() {
        return cancelling.getAsBoolean();
    }

    /**
     * The rows of the page that the previous crossjoins kept; one (no restriction) while none.
     */
    public OlapFactsBitmap getGlobalBitmap(N_FactPage factPage) {
        IFactsBitmapOrTor orTor = globalFilters.get(factPage);
        // A page without an entry is unrestricted: the all-ones bitmap keeps every row.
        return orTor != null ? orTor.facts_asBitmap() : OlapFactsBitmapRoaringBufferOne.INSTANCE;
    }

    public void addToGlobalFilter(N_FactPage factPage, IFactsBitmapOrTor orTor) {
        // A later call for the same page replaces its filter rather than combining with it.
        globalFilters.put(factPage, orTor);
    }

    /**
     * The columns whose nulls decide whether a row counts: those of the behavior's measures stored
     * in this page, when they all hold nulls; none when one of them has a value on every row (any
     * row then counts) or when the behavior has no measure.
     */
    public List<OlapScalarEntityFactColumn> getFactColumnsWithNulls(S_NonEmptyBehavior nonEmptyBehavior, N_FactPage factPage) {
        List<OlapScalarEntityFactColumn> columns = new ArrayList<>();
        for (OlapMeasureMember measure : nonEmptyBehavior.getNodes()) {
            // Measures of other measure groups are skipped, since their columns are not in this
            // page.
            if (factPage.getMeasureGroupName().equals(measure.getMeasureGroupName())) {
                OlapScalarEntityFactColumn column = factPage.getColumn(measure.getColumnIndex());
                // One measure with a value on every row makes every row count, so no null check is
                // needed. Example: A and B both in this page, with B never null, gives an empty
                // list. Both with nulls gives [A, B].
                if (!column.hasNulls()) {
                    return List.of();
                }
                columns.add(column);
            }
        }
        return columns;
    }

    public BitmapCache getCacheForTupleBitmaps(N_FactPage factPage, S_FactTuplesDef tuples, int setIndex) {
        // The tuples passed in are used only when the cache is created. Later calls for the same
        // page and index get that first cache.
        return bitmapCaches.computeIfAbsent(factPage, page -> new ConcurrentHashMap<>())
                .computeIfAbsent(setIndex, index -> new BitmapCache(tuples));
    }

    /**
     * The bitmaps of the tuples of a set in a fact page, by tuple index.
     */
    public static class BitmapCache {

        private final S_FactTuplesDef tuples;
        private final Map<Integer, OlapFactsBitmapRoaringBuffer> bitmaps = new ConcurrentHashMap<>();

        BitmapCache(S_FactTuplesDef tuples) {
            this.tuples = tuples;
        }

        public OlapFactsBitmapRoaringBuffer computeIfAbsent(int tupleIdx, Function<S_FactTupleDef, OlapFactsBitmapRoaringBuffer> bitmapOfTuple) {
            // A tuple's bitmap is computed once, on first request, from the tuple at that index.
            // Later calls return the stored bitmap.
            return bitmaps.computeIfAbsent(tupleIdx, idx -> bitmapOfTuple.apply(tuples.get(idx)));
        }
    }
}
