/*
 * Keeps a measure group's facts as in-memory N_FactPage objects, one per loaded partition, and
 * answers the engine's build, backup, statistics and query calls by looping over them. Pages are
 * registered by createFactPage, found by their S_FactPageRef, swapped in by adoptPartitions and
 * dropped by the unload and cleanup calls. Query methods build, per page, the bitmap of rows
 * matching a tuple and combine the page results: sums for counts, any-match for emptiness, one
 * shared consumer for aggregation. The page list is copy-on-write, so each loop works on a
 * snapshot while pages are added or removed.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext;
import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext.FactPageBitmap;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsEntityAggregators;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * A measure group whose facts are split into pages (partitions), by partition index.
 */
public class N_PartitionedMeasureGroup extends N_MeasureGroup {

    /**
     * Copy-on-write: the for-each loops and streams below read a snapshot, so a page added or
     * removed meanwhile does not disturb them, while each add, set or remove copies the array.
     * Order is insertion order, and adoptPartitions keeps a replaced page's position; this order
     * sets the order in which values reach an aggregator.
     */
    private final List<N_FactPage> factPages = new CopyOnWriteArrayList<>();

    /**
     * Package-private; the group starts with no pages until createFactPage or adoptPartitions adds
     * them.
     */
    N_PartitionedMeasureGroup(S_BuildSchemaContextKind buildMode, S_SchemaDef schemaDef, S_CubeDef cubeDef,
                              S_MeasureGroupDef measureGroupDef) {
        super(buildMode, schemaDef, cubeDef, measureGroupDef);
    }

    /**
     * The live list, not a copy: N_AggregatorHelper iterates it directly, and a page added during
     * that loop is seen only by a later iteration.
     */
    public List<N_FactPage> getFactPages() {
        return factPages;
    }

    @Nullable
    private N_FactPage lookupFactPage(S_FactPageRef partition) {
        // Linear scan comparing refs with equals; the first match wins, and null means no page has
        // this ref.
        return factPages.stream().filter(page -> page.getRef().equals(partition)).findFirst().orElse(null);
    }

    @Override
    public N_FactPage createFactPage(N_BuildFactContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                     S_FactPageRef partition, boolean isLoaded, int partitionIndex, String name) {
        // Only the schema and measure group definitions, the ref and the name reach the page; the
        // other arguments are not used.
        N_FactPage page = new N_FactPage(schemaDef, measureGroupDef, partition, name);
        // From here the page is visible to every method of this class, with zero rows until
        // setNumberOfRows is called on it.
        factPages.add(page);
        return page;
    }

    @Override
    public N_FactPage getFactPage(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partition) {
        N_FactPage page = lookupFactPage(partition);
        // Unlike lookupFactPage, an unknown partition is an error here, so callers of this method
        // never get null.
        if (page == null) {
            throw new RuntimeException("internal error: [" + getSchemaName() + "] unknown partition [" + partition + "] of [" + getName() + "]");
        }
        return page;
    }

    @Override
    protected N_FactPage getFactPage(int backupID, String nameForStats) {
        // Builds the ref from this group's name and backupID and resolves it like any partition,
        // so an unknown ID throws; nameForStats is not used.
        return getFactPage(cubeDef.getRef(), measureGroupDef.getRef(), new S_FactPageRef(getName(), backupID));
    }

    /**
     * Many-to-many relations are not defined by the schema files: the group has no such page.
     */
    @Override
    public N_FactPage getM2MFactPage() {
        throw new UnsupportedOperationException("[" + getName() + "] has no many-to-many fact page");
    }

    @Override
    public void cleanupResources(OlapFileCleaner fileCleaner) {
        // Dropping the page references is the whole cleanup; fileCleaner is not used.
        factPages.clear();
    }

    @Override
    public void savePartitionsContent(N_BackupContext context, OlapEngineBackupConfiguration setup, File topDir) throws IOException {
        // Each page writes its own file named from the group name and its partition index, in list
        // order; an IOException from one page ends the loop, so later pages are not written.
        for (N_FactPage page : factPages) {
            page.save(context, setup, topDir);
        }
    }

    @Override
    public void clearOnIncrLoadFullReload(OlapFileCleaner fileCleaner) {
        // Drops every page, as cleanupResources and unloadMeasureGroup do.
        factPages.clear();
    }

    @Override
    public void unloadPartitions(OlapFileCleaner fileCleaner, List<S_FactPageRef> partitions) {
        // Removes each page whose ref equals one in the list; refs with no page here are ignored.
        // Each contains is a linear scan, so the cost grows with pages times partitions.
        factPages.removeIf(page -> partitions.contains(page.getRef()));
    }

    @Override
    public void unloadMeasureGroup(OlapFileCleaner fileCleaner) {
        factPages.clear();
    }

    @Override
    public void adoptPartitions(OlapFileCleaner fileCleaner, N_MeasureGroup sourceMeasureGroup,
                                @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition) {
        // A null partition means there is no page to replace, so the loaded page is appended.
        N_FactPage factPage = partition != null ? lookupFactPage(partition) : null;
        // The source must be an N_PartitionedMeasureGroup or the cast throws ClassCastException;
        // the loaded page may be null if the source has no such ref.
        N_FactPage loadedFactPage = ((N_PartitionedMeasureGroup) sourceMeasureGroup).lookupFactPage(loadedPartition);
        // Runs before the list changes, with the possibly null pages found, so its checks see the
        // state before adoption.
        preValidateAdoptPartition(partition, factPage, loadedPartition, loadedFactPage);
        if (factPage != null) {
            // N_FactPage does not override equals, so indexOf finds the very object lookupFactPage
            // returned and the new page takes its position. The source group's list is left
            // unchanged, so the page object is then held by both groups.
            factPages.set(factPages.indexOf(factPage), loadedFactPage);
        } else {
            factPages.add(loadedFactPage);
        }
    }

    @Override
    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_FactPageRef partition) {
        // getFactPage throws for an unknown partition, so this and the other per-partition methods
        // below need no null check.
        N_FactPage page = getFactPage(cubeDef.getRef(), measureGroupDef.getRef(), partition);
        info.addFactPage(page.getNameForStats(), page.getNumberOfRows());
    }

    @Override
    public void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies dumpIndex, S_FactPageRef partition) throws IOException {
        N_FactPage page = getFactPage(cubeDef.getRef(), measureGroupDef.getRef(), partition);
        // One header line naming the page, then one line per member of each requested hierarchy as
        // hierarchy:member followed by the bitmap's text form.
        StringBuilder dump = new StringBuilder("[" + page.getNameForStats() + "]\n");
        for (int hierarchyIndex : dumpIndex.hierarchyIndexes()) {
            // For a hierarchy that does not index this page the condition fails at once, so it
            // adds no line.
            for (int memberIndex = 0; page.isIndexingHierarchy(hierarchyIndex) && memberIndex < schemaDef.getHierarchyMemberCount(hierarchyIndex); memberIndex++) {
                dump.append(hierarchyIndex).append(':').append(memberIndex).append(' ').append(page.getForRead(hierarchyIndex, memberIndex)).append('\n');
            }
        }
        // The whole dump is built in memory and written as UTF-8 in a single call.
        out.write(dump.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void createPartitionStats(OlapStatsContext statsContext, OlapFactsLevelsBitmapsStats levelsBitmapsStats,
                                     List<OlapFactsPartitionStats> stats, S_FactPageRef partition, Set<OlapDimension> dimensions) {
        N_FactPage page = getFactPage(cubeDef.getRef(), measureGroupDef.getRef(), partition);
        // The flag is false here and true in createIncrLoadPartitionStats below.
        stats.add(new OlapFactsPartitionStats(page.getNameForStats(), page.getNumberOfRows(), false));
        if (statsContext.withBitmaps()) {
            // These are the hierarchies the page constructor gave bitmap arrays to, so getForRead
            // below does not return null.
            for (int hierarchyIndex : measureGroupDef.getIndexingHierarchies().toArray()) {
                int count = 0;
                for (int memberIndex = 0; memberIndex < schemaDef.getHierarchyMemberCount(hierarchyIndex); memberIndex++) {
                    // A member without rows, or with an index past the page's array (a member
                    // added after the page was built), yields the empty bitmap, so it counts 0
                    // instead of failing.
                    count += page.getForRead(hierarchyIndex, memberIndex).isNoEmpty() ? 1 : 0;
                }
                // Records the number of members with at least one row, e.g. 3 when only 3 of a
                // hierarchy's 10 members have facts in this page.
                levelsBitmapsStats.add(hierarchyIndex, count);
            }
        }
    }

    @Override
    public void createIncrLoadPartitionStats(List<OlapFactsPartitionStats> stats, S_FactPageRef partition) {
        N_FactPage page = getFactPage(cubeDef.getRef(), measureGroupDef.getRef(), partition);
        stats.add(new OlapFactsPartitionStats(page.getNameForStats(), page.getNumberOfRows(), true));
    }

    @Override
    public void onSchemaPartitionsLoaded() {
        // nothing to release: the pages are in memory
    }

    @Override
    public void onSchemaPartitionsLoadedOnError(OlapFileCleaner fileCleaner) {
        // On a failed load every page is dropped, including any loaded earlier; fileCleaner is not
        // used.
        factPages.clear();
    }

    @Override
    protected void doOnDimensionChanged(N_BuildSchemaContext context, S_HollowUpdate hollowUpdate) {
        // the member bitmaps are created as rows are indexed: new members need no room
    }

    @Override
    public void onTableRowsProcessingCompleted(N_BuildSchemaContext context, S_FactPageRef partition) {
        N_FactPage page = getFactPage(cubeDef.getRef(), measureGroupDef.getRef(), partition);
        // Logs the row count the page holds once its table rows are processed.
        OlapLoggers.BUILDER.info("[facts] [" + page.getNameForStats() + "] completed : " + page.getNumberOfRows() + " row(s)");
    }

    @Override
    protected void doOnProcessFactsCompleted(N_BuildSchemaContext context) {
        // the pages are ready
    }

    @Override
    protected void doOnIncrLoadProcessFactsCompleted(N_BuildSchemaContext context) {
        // the pages are ready
    }

    @Override
    public OlapScalarEntityFactColumn[] factsColumnForTests__() {
        // List.getFirst throws NoSuchElementException when no page is loaded; only the first
        // page's columns are returned.
        return factPages.getFirst().getColumns();
    }

    @Override
    public boolean measureHasNullsInFactColumns(OlapMeasureMember measure) {
        // Checks the measure's column in every page; true as soon as one page's column has nulls.
        return hasNulls(new S_MeasureRef(measure.getColumnIndex()));
    }

    @Override
    public String sizeInRows() {
        // %,d groups digits with the default locale's separator, e.g. 1234567 rows print as
        // 1,234,567 in an English locale.
        return String.format("%,d", getRowCount());
    }

    @Override
    public int sizeInRowsEx() {
        // The cast keeps only the low 32 bits, so a total above 2,147,483,647 rows wraps.
        return (int) getRowCount();
    }

    @Override
    public int partitionCount() {
        return factPages.size();
    }

    @Override
    public boolean hasNulls() {
        // True when any column of any page has nulls; false when there are no pages.
        return factPages.stream().anyMatch(page -> Arrays.stream(page.getColumns()).anyMatch(OlapScalarEntityFactColumn::hasNulls));
    }

    @Override
    public boolean hasNulls(S_MeasureRef measureRef) {
        return factPages.stream().anyMatch(page -> page.getColumn(measureRef.columnIndex()).hasNulls());
    }

    @Override
    public long getRowCount() {
        // Each page's int row count is summed as a long, so the total over many pages does not
        // overflow int.
        return factPages.stream().mapToLong(N_FactPage::getNumberOfRows).sum();
    }

    /* MDX evaluation */

    @Override
    public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(N_MdxRequestContext context, GFContext gfContext, S_FactTupleDef tupleDef,
                                                               OlapMeasureMember measure, OlapAggregationType aggregationType, S_MeasureDef measureDef,
                                                               @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                               @Nullable S_VisualTotalsDef visualTotals,
                                                               @Nullable List<S_RequestSubCubeDef> subCubes) {
        // Only the tuple, the aggregation type and the measure's column index are passed on; the
        // GF context, overwritten hierarchies, visual totals and sub-cubes are not used.
        return new N_RegularTupleAggregatorHelper(context, this, tupleDef, aggregationType, measureDef.ref().columnIndex()).getFastNonEmptyFilter();
    }

    @Override
    public OlapScalarEntity aggregateTuple(N_MdxRequestContext context, GFContext gfContext, S_FactTupleDef tupleDef,
                                           OlapMeasureVectorMember measure, S_MeasureRef[] measureRefs, S_MeasureDef[] measureDefs,
                                           OlapAggregationType[] aggregationTypes,
                                           @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                           @Nullable S_VisualTotalsDef visualTotals,
                                           @Nullable List<S_RequestSubCubeDef> subCubes) {
        // Each measure ref is aggregated on its own with the type at the same position, so
        // aggregationTypes must have at least measureRefs.length entries; measure and measureDefs
        // are not used.
        List<Object> values = new ArrayList<>();
        for (int idx = 0; idx < measureRefs.length; idx++) {
            N_AggregatorHelper helper = new N_RegularTupleAggregatorHelper(context, this, tupleDef, aggregationTypes[idx], measureRefs[idx].columnIndex());
            // Only the plain value of each aggregate is kept, in measureRefs order, e.g. refs for
            // two measures with types SUM and MAX give a two-element list of that sum and that
            // maximum.
            values.add(OlapFactsEntityAggregators.regularEntityAggregator(aggregationTypes[idx]).aggregate(helper).getValue());
        }
        return OlapScalarEntity.ofList(values);
    }

    @Override
    public OlapScalarEntity aggregateTuple(N_MdxRequestContext context, GFContext gfContext, S_FactTupleDef tupleDef,
                                           OlapMeasureMember measure, OlapAggregationType aggregationType, S_MeasureDef measureDef,
                                           @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                           @Nullable S_VisualTotalsDef visualTotals,
                                           @Nullable List<S_RequestSubCubeDef> subCubes) {
        N_AggregatorHelper helper = new N_RegularTupleAggregatorHelper(context, this, tupleDef, aggregationType, measureDef.ref().columnIndex());
        // Unlike the vector case, the aggregator's entity is returned as it is.
        return OlapFactsEntityAggregators.regularEntityAggregator(aggregationType).aggregate(helper);
    }

    @Override
    public long cardinality(N_MdxRequestContext context, S_FactTupleDef tupleDef,
                            @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                            @Nullable S_VisualTotalsDef visualTotals,
                            @Nullable List<S_RequestSubCubeDef> subCubes) {
        long cardinality = 0;
        // Counts the tuple's fact rows page by page, e.g. two pages whose tuple bitmaps hold 10
        // and 4 rows give 14.
        for (N_FactPage page : factPages) {
            OlapFactsBitmap rows = page.getRows(tupleDef);
            // When rows.isOne() is true the page's row count is taken; otherwise the result is
            // cast to OlapFactsBitmapRoaringBuffer and its 64-bit cardinality read.
            cardinality += rows.isOne() ? page.getNumberOfRows() : ((OlapFactsBitmapRoaringBuffer) rows).asRoaring().getLongCardinality();
        }
        return cardinality;
    }

    @Override
    public boolean isNoEmpty(N_MdxRequestContext context, S_FactTupleDef tupleDef,
                             @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                             @Nullable S_VisualTotalsDef visualTotals,
                             @Nullable List<S_RequestSubCubeDef> subCubes) {
        // anyMatch stops at the first page holding a matching row; with no pages the answer is
        // false.
        return factPages.stream().anyMatch(page -> page.getRows(tupleDef).isNoEmpty());
    }

    @Override
    public List<FactPageBitmap> createSetSeedBitmap(N_MdxRequestContext context, S_FactTupleDef tupleDef, OlapBitSet bits,
                                                    @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                    @Nullable S_VisualTotalsDef visualTotals,
                                                    @Nullable List<S_RequestSubCubeDef> subCubes) {
        // One seed per page, in page order, holding that page's tuple rows; bits and the optional
        // arguments are not used. The seeds travel in N_SetEvaluatorContext to the set-tuple
        // methods below.
        List<FactPageBitmap> seeds = new ArrayList<>();
        for (N_FactPage page : factPages) {
            seeds.add(new FactPageBitmap(page, page.getRows(tupleDef)));
        }
        return seeds;
    }

    /**
     * Rows of a set tuple within one page: the seed's rows and-ed with the rows of tupleDef on the
     * same page, e.g. seed rows {1,4,7} and tuple rows {4,5,7} give {4,7}.
     */
    private OlapFactsBitmap setTupleRows(FactPageBitmap seed, S_FactTupleDef tupleDef) {
        IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
        andTor.add(seed.bitmap());
        andTor.add(seed.factPage().getRows(tupleDef));
        return andTor.facts_asBitmap();
    }

    @Override
    public OlapScalarEntity aggregateSetTuple(GFContext gfContext, N_SetEvaluatorContext setContext, S_FactTupleDef tupleDef,
                                              OlapAggregationType aggregationType) {
        // The column comes from the set context's measure, not from tupleDef, and is looked up
        // again in each seed's page.
        int columnIndex = setContext.measure().columnIndex();
        // Every seed's values go to the one consumer, so a single aggregate spans all pages; rows
        // whose measure is null are skipped.
        return OlapFactsEntityAggregators.aggregate(aggregationType, consumer -> {
            for (FactPageBitmap seed : setContext.seeds()) {
                OlapScalarEntityFactColumn column = seed.factPage().getColumn(columnIndex);
                setTupleRows(seed, tupleDef).apply(row -> {
                    if (!column.isNull(row)) {
                        consumer.accept(column.get(row));
                    }
                    return true;
                });
            }
        });
    }

    @Override
    public long cardinalitySetTuple(N_SetEvaluatorContext setContext, S_FactTupleDef tupleDef) {
        // One-element array so the lambda can increment it; rows are counted one by one as they
        // are visited.
        long[] cardinality = {0};
        for (FactPageBitmap seed : setContext.seeds()) {
            setTupleRows(seed, tupleDef).apply(row -> {
                cardinality[0]++;
                return true;
            });
        }
        return cardinality[0];
    }

    @Override
    public boolean isNoEmptySetTuple(N_SetEvaluatorContext setContext, S_FactTupleDef tupleDef) {
        // True as soon as one seed's restricted rows are non-empty; false with no seeds.
        return setContext.seeds().stream().anyMatch(seed -> setTupleRows(seed, tupleDef).isNoEmpty());
    }

    /* fast crossjoin */

    @Override
    public void fastcrossjoin_preInit(N_FastCrossjoinContext context, OlapTupleDimensionality tupleDimensionality) {
        // the pages need no preparation
    }

    /**
     * The tuples with facts in any page.
     */
    @Override
    public CjBitmap fastcrossjoin_init(N_FastCrossjoinContext context, OlapTupleDimensionality tupleDimensionality,
                                       S_FactTuplesDef tuples, @Nullable CjBitmap tupleFilter, @Nullable CjBitmap reducingBitmap) {
        // Starts from reducingBitmap when given, otherwise from a new bitmap, and passes it
        // through each page's call in list order, each call's result feeding the next.
        CjBitmap result = reducingBitmap != null ? reducingBitmap : CjBitmapHelper.createBitmap();
        for (N_FactPage page : factPages) {
            result = fastcrossjoin_init(context, page, tupleDimensionality, tuples, tupleFilter, result);
        }
        return result;
    }

    @Override
    public CjTupleListReducer fastcrossjoin_reduce(N_FastCrossjoinContext context, S_NonEmptyBehavior nonEmptyBehavior,
                                                   boolean isfcjReduce, int setIndex, CjTupleListReducer tuplesReducer,
                                                   @Nullable N_FastCj_Cache filterMembers, @Nullable CjTupleListReducer newReducingBitmap) {
        // Same threading as fastcrossjoin_init: the given reducer or a new bitmap goes through
        // each page's reduce in turn.
        CjTupleListReducer result = newReducingBitmap != null ? newReducingBitmap : CjBitmapHelper.createBitmap();
        for (N_FactPage page : factPages) {
            result = fastcrossjoin_reduce(context, nonEmptyBehavior, isfcjReduce, page, setIndex, tuplesReducer, filterMembers, result);
        }
        return result;
    }

    @Override
    public void fast_crossjoin_addToGlobalFilter(N_FastCrossjoinContext context, S_FactTuplesDef tuples, CjBitmap bitmap) {
        // Each page adds its rows for the tuples to the same bitmap, in page order.
        for (N_FactPage page : factPages) {
            fast_crossjoin_addToGlobalFilter(context, page, tuples, bitmap);
        }
    }

    @Override
    public void fastcrossjoin_initTable(N_FastCrossjoinContext context) {
        // the tables are the pages themselves
    }
}
