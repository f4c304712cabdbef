/*
 * Runs the fast crossjoin steps of a statement against the measure groups held in this process.
 * createFastCrossjoinContext must run first: it stores a node-side context under the crossjoin
 * reference and registers the removal of that context as a housekeeper of the statement. The init,
 * initReduce and reduce steps then look up the context by reference and loop over the selected
 * measure groups. Each group receives the bitmap or reducer produced by the previous group and
 * returns the next one.
 */
package rallemex.iccube.cluster.master.local;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef_;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cluster of fact storages, here the one of this process: it runs the fast crossjoins on the
 * measure groups of the statement's cube (those of the non-empty behavior's measures, else all).
 */
public class M_LocalCluster {

    /**
     * Live contexts by crossjoin reference; every step after creation depends on the entry being
     * present when it looks it up.
     */
    private final Map<S_FastCrossjoinContextRef, N_FastCrossjoinContext> crossjoins = new ConcurrentHashMap<>();

    public void createFastCrossjoinContext(S_MdxSessionContextRef sessionRef, S_FastCrossjoinContextInitData initData) {
        OlapFastCrossjoinContext crossjoin = initData.crossjoinRef().getCrossjoin();
        // The node context takes its row limit, reducer pool and stop and cancel checks from the
        // crossjoin. The checks are method references, so each call reads the crossjoin's current
        // state rather than a value captured at creation.
        crossjoins.put(initData.crossjoinRef(), new N_FastCrossjoinContext(crossjoin.getInitialNonEmptyMaxRow(), crossjoin.getReducerMTPool(),
                crossjoin::isStopCalculating, crossjoin::isCancelling));
        initData.crossjoinRef().setCreated();
        // Registers the removal of this entry as a housekeeper of the statement.
        initData.statementRef().statement().registerHousekeeper(() -> crossjoins.remove(initData.crossjoinRef()));
    }

    private static List<N_MeasureGroup> measureGroups(S_MdxStatementRequestContextRef statementRef, S_NonEmptyBehavior nonEmptyBehavior) {
        OlapCube cube = statementRef.statement().getCube();
        List<N_MeasureGroup> groups = new ArrayList<>();
        for (OlapFactMeasureGroupBaseManager group : cube.getCubeFactManager().getMeasureGroups()) {
            // An empty behavior selects every group; otherwise a group is kept when at least one
            // of the behavior's measures names it, compared case-sensitively. For example,
            // measures from groups Sales and Sales keep only Sales, and each group is added once.
            if (nonEmptyBehavior.getNodes().isEmpty() || nonEmptyBehavior.getNodes().stream().map(OlapMeasureMember::getMeasureGroupName).anyMatch(group.getName()::equals)) {
                groups.add(group.getMeasureGroup());
            }
        }
        return groups;
    }

    /**
     * For each tuple list, the positions of its tuples that have facts.
     */
    public List<CjBitmap> fastcrossjoin_init(S_MdxSessionContextRef sessionRef, S_MdxStatementRequestContextRef statementRef,
                                             S_FastCrossjoinContextRef crossjoinRef, S_NonEmptyBehavior nonEmptyBehavior,
                                             OlapTupleDimensionality tupleDimensionality, List<S_FactTuplesDef> tuples, int limitSize) {
        N_FastCrossjoinContext context = crossjoins.get(crossjoinRef);
        // Replacing the initial sets also clears the context's cached tuple bitmaps, so bitmaps
        // from an earlier init are not reused.
        context.setInitialSets(tuples);
        List<CjBitmap> bitmaps = new ArrayList<>();
        for (S_FactTuplesDef list : tuples) {
            CjBitmap bitmap = CjBitmapHelper.createBitmap();
            // The bitmap returned by one group is passed into the next, so each list's result
            // builds up over all selected groups. The group selection is recomputed for every
            // list.
            for (N_MeasureGroup group : measureGroups(statementRef, nonEmptyBehavior)) {
                group.fastcrossjoin_preInit(context, tupleDimensionality);
                bitmap = group.fastcrossjoin_init(context, tupleDimensionality, list, null, bitmap);
            }
            bitmaps.add(bitmap);
        }
        return bitmaps;
    }

    /**
     * Keeps, as the global filter of the next reductions, the facts of the tuples [start, end) of
     * the list that have facts.
     */
    public void fastcrossjoin_initReduce(S_MdxSessionContextRef sessionRef, S_MdxStatementRequestContextRef statementRef,
                                         S_FastCrossjoinContextRef crossjoinRef, S_NonEmptyBehavior nonEmptyBehavior,
                                         CjBitmap isNotEmpty, int tupleListIndex, int start, int end) {
        N_FastCrossjoinContext context = crossjoins.get(crossjoinRef);
        // For example, start 2 and end 5 give positions 2, 3 and 4, and the AND keeps only those
        // set in isNotEmpty.
        CjBitmap range = CjBitmapHelper.createBitmapSingleRange(start, end);
        range.and(isNotEmpty);
        for (N_MeasureGroup group : measureGroups(statementRef, nonEmptyBehavior)) {
            // Every group gets the same tuple list, taken by index from the initial sets, so
            // fastcrossjoin_init must have stored those sets first.
            group.fast_crossjoin_addToGlobalFilter(context, context.getInitialSet(tupleListIndex), range);
        }
    }

    /**
     * Each reducer of the list keeps the tuples that have facts together with the filter members;
     * the count is the number of reductions run.
     */
    public CdPair<List<CjTupleListReducer>, Integer> fastcrossjoin_reduce(S_MdxSessionContextRef sessionRef, S_MdxStatementRequestContextRef statementRef,
                                                                          S_FastCrossjoinContextRef crossjoinRef, S_NonEmptyBehavior nonEmptyBehavior,
                                                                          int tupleListIndex, List<CjTupleListReducer> tuplesReducer, S_FactTupleDef_ filterMembers) {
        N_FastCrossjoinContext context = crossjoins.get(crossjoinRef);
        // Built once and shared by every reducer and every group in this call.
        N_FastCj_Cache filter = new N_FastCj_Cache(filterMembers);
        List<CjTupleListReducer> reduced = new ArrayList<>();
        int count = 0;
        for (CjTupleListReducer reducer : tuplesReducer) {
            CjTupleListReducer result = CjBitmapHelper.createBitmap();
            for (N_MeasureGroup group : measureGroups(statementRef, nonEmptyBehavior)) {
                result = group.fastcrossjoin_reduce(context, nonEmptyBehavior, true, tupleListIndex, reducer, filter, result);
                // Counted once per group for each reducer: 3 reducers over 2 groups give 6.
                count++;
            }
            reduced.add(result);
        }
        return new CdPair<>(reduced, count);
    }
}
