/*
 * Provides the node-side base for one measure group of a cube. `create` picks a regular or a
 * partitioned subclass. Subclasses implement the per-partition storage lifecycle, the build
 * callbacks and the query aggregations. The base adds shared logic: partition-adoption checks,
 * distinct-count processing, and tuple evaluation that dispatches to an aggregator. It also holds
 * the fast-crossjoin helpers, which test tuple indexes against one fact page's bitmaps, in batches
 * of `BATCH_SIZE` and optionally on a thread pool. The `indexingHierarchies` state is filled in by
 * `onProcessFactsCompleted`, and `isIndexingHierarchy` must not be called before that.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext.BitmapCache;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext;
import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext.FactPageBitmap;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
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
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsEntityAggregators;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsEntityAggregators.OlapFactsEntityAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.BatchIterator;
import org.roaringbitmap.IntConsumer;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public abstract class N_MeasureGroup {

  /**
   * Holds the number of tuple indexes handed to one `runBatch` call during a fast-crossjoin
   * reduce. It is also the threshold for going multi-threaded: a reduce with at most this many
   * indexes to test always runs on the calling thread. For example, 256 indexes give one
   * single-threaded batch, while 600 indexes with a pool give three tasks of 256, 256 and 88.
   */
  static final int BATCH_SIZE = 256;

  protected final S_SchemaDef schemaDef;
  protected final S_CubeDef cubeDef;
  protected final S_MeasureGroupDef measureGroupDef;
  private final S_BuildSchemaContextKind buildMode;

  /**
   * Stays null until `onProcessFactsCompleted` stores the hierarchies passed by the builder;
   * `isIndexingHierarchy` throws while it is null.
   */
  @Nullable
  private S_HierarchyDimensionality indexingHierarchies;

  protected N_MeasureGroup(S_BuildSchemaContextKind buildMode,
                           S_SchemaDef schemaDef, S_CubeDef cubeDef,
                           S_MeasureGroupDef measureGroupDef) {
    this.buildMode = buildMode;
    this.schemaDef = schemaDef;
    this.cubeDef = cubeDef;
    this.measureGroupDef = measureGroupDef;
  }

  /**
   * Picks the concrete class from the partition type. The measure group's own type is honoured
   * only when the schema has fact partitioning switched on; otherwise NONE is used. For example, a
   * group declared OLAP_LEVEL_DEFINED in a schema with partitioning off becomes an
   * `N_RegularMeasureGroup`.
   */
  public static N_MeasureGroup create(S_BuildSchemaContextKind buildMode,
                                      S_SchemaDef schemaDef, S_CubeDef cubeDef,
                                      S_MeasureGroupDef measureGroupDef) {
    OlapPartitioningType partitionType;

    if (schemaDef.isFactPartitioningActive()) {
      partitionType = measureGroupDef.getPartitionType();
    } else {
      partitionType = OlapPartitioningType.NONE;
    }

    return switch (partitionType) {
      case NONE -> new N_RegularMeasureGroup(buildMode,
          schemaDef, cubeDef, measureGroupDef);

      case DATA_TABLE_DEFINED, OLAP_LEVEL_DEFINED -> new N_PartitionedMeasureGroup(buildMode,
          schemaDef, cubeDef, measureGroupDef);

      // Any partition type other than NONE, DATA_TABLE_DEFINED and OLAP_LEVEL_DEFINED reaches this
      // branch and fails the creation with an internal error naming the schema and measure group.
      default -> throw new RuntimeException("internal error: ["
          + schemaDef.getName() + "] [" + measureGroupDef.getName() + "]"
          + " unexpected partition type ["
          + partitionType + "]");
    };
  }

  public abstract void cleanupResources(OlapFileCleaner fileCleaner);

  public abstract void savePartitionsContent(N_BackupContext context,
                                             OlapEngineBackupConfiguration setup,
                                             File topDir) throws IOException;

  /**
   * Looks up the fact page for `backupID` through the subclass, restores it from the backup
   * directory, and returns that page's row count read after the restore, so the count reflects the
   * restored content.
   */
  public int restorePartitionContent(N_RestoreContext context,
                                     OlapEngineBackupConfiguration setup,
                                     File topDir, int backupID,
                                     String nameForStats) throws IOException {
    N_FactPage factPage = getFactPage(backupID, nameForStats);
    factPage.restore(context, setup, topDir);

    return factPage.getNumberOfRows();
  }

  protected abstract N_FactPage getFactPage(int backupID,
                                            String nameForStats);

  public abstract void clearOnIncrLoadFullReload(OlapFileCleaner fileCleaner);

  public abstract void unloadPartitions(OlapFileCleaner fileCleaner,
                                        List<S_FactPageRef> partitions);

  public abstract void unloadMeasureGroup(OlapFileCleaner fileCleaner);

  public abstract void adoptPartitions(OlapFileCleaner fileCleaner,
                                       N_MeasureGroup sourceMeasureGroup,
                                       @Nullable S_FactPageRef partition,
                                       S_FactPageRef loadedPartition);

  /**
   * Checks that the current and the loaded fact pages agree with the refs passed in, and throws an
   * internal error otherwise. A null partition must come with no current page. A non-null
   * partition needs a current page whose ref equals it. It returns normally only when every check
   * passes.
   */
  protected void preValidateAdoptPartition(@Nullable S_FactPageRef partition,
                                           @Nullable N_FactPage factPage,
                                           S_FactPageRef loadedPartition,
                                           @Nullable N_FactPage loadedFactPage) {
    if (partition == null) {
      if (factPage != null) {
        throw new RuntimeException("internal error: [" + schemaDef.getName() +
            "] inconsistent adopt partition [" + getName() + "]"
            + " [" + factPage.getName() + "]");
      }
    } else {
      if (factPage == null) {
        throw new RuntimeException("internal error: [" + schemaDef.getName() +
            "] inconsistent adopt partition [" + getName() + "]"
            + " [" + partition + "]");
      }

      if (!factPage.getRef().equals(partition)) {
        throw new RuntimeException("internal error: [" + schemaDef.getName() +
            "] inconsistent adopt partition [" + getName() + "]"
            + " [" + factPage.getRef() + "] [" + partition + "]");
      }
    }

    // Unlike the current page, the loaded page is required in every case, whether or not
    // `partition` is null, and its ref must match `loadedPartition` exactly.
    if (loadedFactPage == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() +
          "] inconsistent adopt partition [" + getName() + "]"
          + " [" + loadedPartition + "]");
    }

    if (!loadedFactPage.getRef().equals(loadedPartition)) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() +
          "] inconsistent adopt partition [" + getName() + "]"
          + " [" + loadedFactPage.getRef() + "] [" + loadedPartition + "]");
    }
  }

  public abstract void getInformationForPerformanceTests(OlapSchemaInformationForTests info,
                                                         S_FactPageRef partition);

  public abstract void dumpIndex(FileOutputStream out,
                                 OlapSchemaDumpIndexHierarchies dumpIndex,
                                 S_FactPageRef partition) throws IOException;

  public abstract void createPartitionStats(OlapStatsContext statsContext,
                                            OlapFactsLevelsBitmapsStats levelsBitmapsStats,
                                            List<OlapFactsPartitionStats> stats,
                                            S_FactPageRef partition,
                                            Set<OlapDimension> dimensions);

  public abstract void createIncrLoadPartitionStats(List<OlapFactsPartitionStats> stats,
                                                    S_FactPageRef partition);

  public abstract void onSchemaPartitionsLoaded();

  public abstract void onSchemaPartitionsLoadedOnError(OlapFileCleaner fileCleaner);

  /**
   * Reads the partition type straight from the measure group definition and does not consult the
   * schema-level partitioning switch that `create` uses.
   */
  public boolean isLevelPartitioned() {
    OlapPartitioningType partitionType = measureGroupDef.getPartitionType();
    return partitionType == OlapPartitioningType.OLAP_LEVEL_DEFINED;
  }

  public IOlapFactListFactory getFactsColumnListFactory() {
    return schemaDef.getFactsColumnListFactory();
  }

  public S_FactBitmapContainerFactory getFactsBitmapContainerFactory() {
    return schemaDef.getFactsBitmapContainerFactory();
  }

  public String getName() {
    return measureGroupDef.getName();
  }

  public String getMeasureGroupName() {
    return measureGroupDef.getMeasureGroupName();
  }

  public String getCubeName() {
    return cubeDef.getName();
  }

  public String getSchemaName() {
    return schemaDef.getName();
  }

  /**
   * Precondition: `onProcessFactsCompleted` must have run first, or this throws instead of
   * answering false.
   */
  public boolean isIndexingHierarchy(int hierarchyIndex) {
    if (indexingHierarchies == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "]"
          + " facts [" + getName() + "] missing indexing-hierarchies");
    }

    return indexingHierarchies.hasHierarchy(hierarchyIndex);
  }

  public S_MeasureDef resolveMeasure(S_MeasureRef measureRef) {
    return measureGroupDef.resolveMeasure(measureRef);
  }

  public abstract N_FactPage createFactPage(N_BuildFactContext context,
                                            S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                            S_FactPageRef partition,
                                            boolean isLoaded, int partitionIndex,
                                            String name);

  public abstract N_FactPage getFactPage(S_CubeRef cubeRef,
                                         S_MeasureGroupRef measureGroupRef,
                                         S_FactPageRef partition);

  public abstract N_FactPage getM2MFactPage();

  /**
   * The schema dimension is resized before the subclass hook runs, so the hook sees the dimension
   * at its new size.
   */
  public void onDimensionChanged(N_BuildSchemaContext context,
                                 S_IncrLoadDimensionUpdateDef incrLoadUpdate,
                                 S_HollowUpdate hollowUpdate) {
    schemaDef.resizeDimension(context, incrLoadUpdate);
    doOnDimensionChanged(context, hollowUpdate);
  }

  protected abstract void doOnDimensionChanged(N_BuildSchemaContext context,
                                               S_HollowUpdate hollowUpdate);

  public abstract void onTableRowsProcessingCompleted(N_BuildSchemaContext context,
                                                      S_FactPageRef partition);

  /**
   * Declared final so the hierarchies are always stored before the subclass hook runs; the hook
   * and any later query can then rely on `isIndexingHierarchy`.
   */
  public final void onProcessFactsCompleted(N_BuildSchemaContext context,
                                            S_HierarchyDimensionality indexingHierarchies) {
    this.indexingHierarchies = indexingHierarchies;
    doOnProcessFactsCompleted(context);
  }

  protected abstract void doOnProcessFactsCompleted(N_BuildSchemaContext context);

  public final void onIncrLoadProcessFactsCompleted(N_BuildSchemaContext context) {
    doOnIncrLoadProcessFactsCompleted(context);
  }

  protected abstract void doOnIncrLoadProcessFactsCompleted(N_BuildSchemaContext context);

  /**
   * Applies the distinct-count transformation to the given fact pages during a build. The decision
   * is logged either way.
   */
  protected void performDistinctCountProcessing(N_BuildSchemaContext context,
                                                List<N_FactPage> factPages) {
    // The transformation runs only when incremental load is not active for the schema; with
    // incremental load on, the pages are left as they are.
    boolean performDistinctCount = !schemaDef.isIncrLoadActive();
    OlapLoggers.BUILDER.info("[facts] distinct count processing [" + performDistinctCount + "]"
        + " for [" + getName() + "] for schema [" + getSchemaName() + "]");

    if (performDistinctCount) {
      String schema = schemaDef.getName();
      String cube = cubeDef.getName();
      String facts = measureGroupDef.getName();
      // This label, in the form "schema : cube : facts", is passed to the transformer along with
      // the build context's file cleaner.
      String info = schema + " : " + cube + " : " + facts;

      OlapFileCleaner fileCleaner = context.getFileCleaner();
      N_DistinctCountTransformer.apply(context, fileCleaner, info, factPages);
    }
  }

  /* FOR-TESTS */
  public abstract OlapScalarEntityFactColumn[] factsColumnForTests__();

  public abstract boolean measureHasNullsInFactColumns(OlapMeasureMember measure);

  public abstract String sizeInRows();

  public abstract int sizeInRowsEx();

  public abstract int partitionCount();

  public abstract boolean hasNulls();

  public abstract boolean hasNulls(S_MeasureRef measureRef);

  /**
   * Builds a regular tuple aggregator helper for the measure and returns its fast non-empty
   * filter, without choosing an aggregation type here.
   */
  public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(N_MdxRequestContext context,
                                                               GFContext gfContext,
                                                               S_FactTupleDef tupleDef,
                                                               OlapMeasureMember measure,
                                                               @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                               @Nullable S_VisualTotalsDef visualTotals,
                                                               @Nullable List<S_RequestSubCubeDef> subCubes) {
    N_RegularTupleAggregatorHelper helper = new N_RegularTupleAggregatorHelper(context, gfContext,
        this, tupleDef, measure,
        overwrittenHierarchies, visualTotals, subCubes);
    return helper.getFastNonEmptyFilter();
  }

  /**
   * Evaluates one fact tuple for a measure. Vector measures go through a vector helper and the
   * vector aggregator. Every other measure uses a regular helper and an aggregator picked by the
   * aggregation type that helper reports.
   */
  public OlapScalarEntity evalTuple(N_MdxRequestContext context,
                                    GFContext gfContext,
                                    S_FactTupleDef tupleDef,
                                    OlapMeasureMember measure,
                                    @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                    @Nullable S_VisualTotalsDef visualTotals,
                                    @Nullable List<S_RequestSubCubeDef> subCubes) {
    // This check has to come before the regular path, because the regular helper is built for any
    // `OlapMeasureMember`.
    if (measure instanceof OlapMeasureVectorMember vectorMember) {
      N_AggregatorHelper helper = new N_MeasureVectorTupleAggregatorHelper(context, gfContext,
          this, tupleDef, vectorMember,
          overwrittenHierarchies, visualTotals, subCubes);
      OlapFactsEntityAggregator aggregator = OlapFactsEntityAggregators.measureVectorEntityAggregator();
      return aggregator.aggregate(helper);
    }

    N_AggregatorHelper helper = new N_RegularTupleAggregatorHelper(context, gfContext,
        this, tupleDef, measure,
        overwrittenHierarchies, visualTotals, subCubes);
    OlapFactsEntityAggregator aggregator =
        OlapFactsEntityAggregators.regularEntityAggregator(helper.getAggregationType());
    return aggregator.aggregate(helper);
  }

  public abstract IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(N_MdxRequestContext context,
                                                                        GFContext gfContext,
                                                                        S_FactTupleDef tupleDef,
                                                                        OlapMeasureMember measure,
                                                                        OlapAggregationType aggregationType,
                                                                        S_MeasureDef measureDef,
                                                                        @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                                        @Nullable S_VisualTotalsDef visualTotals,
                                                                        @Nullable List<S_RequestSubCubeDef> subCubes);

  public abstract OlapScalarEntity aggregateTuple(N_MdxRequestContext context,
                                                  GFContext gfContext,
                                                  S_FactTupleDef tupleDef,
                                                  OlapMeasureVectorMember measure,
                                                  S_MeasureRef[] measureRefs,
                                                  S_MeasureDef[] measureDefs,
                                                  OlapAggregationType[] aggregationTypes,
                                                  @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                  @Nullable S_VisualTotalsDef visualTotals,
                                                  @Nullable List<S_RequestSubCubeDef> subCubes);

  public abstract OlapScalarEntity aggregateTuple(N_MdxRequestContext context,
                                                  GFContext gfContext,
                                                  S_FactTupleDef tupleDef,
                                                  OlapMeasureMember measure,
                                                  OlapAggregationType aggregationType,
                                                  S_MeasureDef measureDef,
                                                  @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                  @Nullable S_VisualTotalsDef visualTotals,
                                                  @Nullable List<S_RequestSubCubeDef> subCubes);

  public abstract long cardinality(N_MdxRequestContext context,
                                   S_FactTupleDef tupleDef,
                                   @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                   @Nullable S_VisualTotalsDef visualTotals,
                                   @Nullable List<S_RequestSubCubeDef> subCubes);

  public abstract boolean isNoEmpty(N_MdxRequestContext context,
                                    S_FactTupleDef tupleDef,
                                    @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                    @Nullable S_VisualTotalsDef visualTotals,
                                    @Nullable List<S_RequestSubCubeDef> subCubes);

  /* Set Evaluation */
  public abstract List<FactPageBitmap> createSetSeedBitmap(N_MdxRequestContext context,
                                                           S_FactTupleDef tupleDef,
                                                           OlapBitSet bits,
                                                           @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                           @Nullable S_VisualTotalsDef visualTotals,
                                                           @Nullable List<S_RequestSubCubeDef> subCubes);

  public abstract OlapScalarEntity aggregateSetTuple(GFContext gfContext,
                                                     N_SetEvaluatorContext setContext,
                                                     S_FactTupleDef tupleDef,
                                                     OlapAggregationType aggregationType);

  public abstract long cardinalitySetTuple(N_SetEvaluatorContext setContext,
                                           S_FactTupleDef tupleDef);

  public abstract boolean isNoEmptySetTuple(N_SetEvaluatorContext setContext,
                                            S_FactTupleDef tupleDef);

  public abstract void fastcrossjoin_preInit(N_FastCrossjoinContext context,
                                             OlapTupleDimensionality tupleDimensionality);

  public abstract CjBitmap fastcrossjoin_init(N_FastCrossjoinContext context,
                                              OlapTupleDimensionality tupleDimensionality,
                                              S_FactTuplesDef tuples,
                                              @Nullable CjBitmap tupleFilter,
                                              @Nullable CjBitmap reducingBitmap);

  public abstract CjTupleListReducer fastcrossjoin_reduce(N_FastCrossjoinContext context,
                                                          S_NonEmptyBehavior nonEmptyBehavior,
                                                          boolean isfcjReduce,
                                                          int setIndex,
                                                          CjTupleListReducer tuplesReducer,
                                                          @Nullable N_FastCj_Cache filterMembers,
                                                          @Nullable CjTupleListReducer newReducingBitmap);

  public abstract void fast_crossjoin_addToGlobalFilter(N_FastCrossjoinContext context,
                                                        S_FactTuplesDef tuples,
                                                        CjBitmap bitmap);

  public abstract void fastcrossjoin_initTable(N_FastCrossjoinContext context);

  /**
   * ORs the fact bits of every tuple index set in `bitmap` from this page into one `orTor`. The
   * result is registered as the page's global filter only if at least one add happened, so an
   * empty bitmap registers nothing.
   */
  void fast_crossjoin_addToGlobalFilter(N_FastCrossjoinContext context,
                                        N_FactPage factPage, S_FactTuplesDef tuples,
                                        CjBitmap bitmap) {
    IFactsBitmapOrTor orTor = OlapFactsBitmapAggregation.facts_createBitmapOrTor();
    bitmap.forEach((IntConsumer) i -> factPage.addForCj(orTor, tuples.get(i)));

    if (!orTor.noAdds()) {
      context.addToGlobalFilter(factPage, orTor);
    }
  }

  /**
   * Narrows a crossjoin set for one fact page. Tuple indexes that `tuplesReducer` allows and
   * `newReducingBitmap` does not yet hold are tested against the page's global bitmap and the
   * measure columns. The indexes found non-empty are added to the result. When `isfcjReduce` is
   * set, filter members are applied and the passed reducing bitmap is left untouched.
   */
  CjTupleListReducer fastcrossjoin_reduce(N_FastCrossjoinContext context,
                                          S_NonEmptyBehavior nonEmptyBehavior,
                                          boolean isfcjReduce,
                                          N_FactPage factPage, int setIndex,
                                          CjTupleListReducer tuplesReducer,
                                          N_FastCj_Cache filterMembers,
                                          CjTupleListReducer newReducingBitmap) {
    S_FactTuplesDef tuples = context.getInitialSet(setIndex);
    // Sets flagged as member/measure lists are not reduced here; the incoming reducer is returned
    // unchanged.
    if (tuples.isMemberMeasureList()) return tuplesReducer;

    List<OlapScalarEntityFactColumn> measureCols = context.getFactColumnsWithNulls(nonEmptyBehavior, factPage);

    OlapFactsBitmap globalBitmap = context.getGlobalBitmap(factPage);

    // The first tuple's dimensionality is taken as the dimensionality of the whole set. It decides
    // between the single-hierarchy and the multi-hierarchy calculator.
    int tupleListCardinality = tuples.get(0).getClusterTupleDimensionality().cardinality();

    N_IFastNoEmpty nonEmptyCalculator = createFastAndTor(context, globalBitmap,
        measureCols, isfcjReduce, filterMembers, factPage, setIndex, tuples, tupleListCardinality);

    // In reduce mode, a calculator that can never report non-empty means no further index would
    // pass. The reducing bitmap is then returned as is, with no iteration.
    if (isfcjReduce && nonEmptyCalculator.isAlwaysZero()) {
      return newReducingBitmap;
    }

    // Indexes already in the reducing bitmap need no test. For example, a reducer of {1,2,3,5} and
    // a reducing bitmap of {2} leave {1,3,5} to test.
    CjBitmap reducing = newReducingBitmap.asBitmap();
    ImmutableRoaringBitmap bitsToTest = ImmutableRoaringBitmap.andNot(tuplesReducer.asBitmap(), reducing);
    // In reduce mode a clone receives the new bits, so the caller's reducing bitmap keeps its
    // prior content. Otherwise the bits are set directly in the bitmap returned by `asBitmap`.
    CjBitmap target = isfcjReduce ? reducing.clone() : reducing;

    // multi-threaded reduction only when a pool is available and there is more than one batch
    ExecutorService pool = context.getReducerMTPool();
    // For example, 256 candidate indexes run on the calling thread even when a pool exists, while
    // 257 with a pool are split into two tasks.
    boolean singleBatch = bitsToTest.getCardinality() <= BATCH_SIZE;
    return pool == null || singleBatch
        ? reduceST(context, factPage, bitsToTest, nonEmptyCalculator, target)
        : reduceMT(context, factPage, bitsToTest, nonEmptyCalculator, target, pool, getName(), setIndex);
  }

  /**
   * Runs every batch on the calling thread, reusing one buffer and one calculator. `nextBatch`
   * returns how many entries it filled. If the context asks to stop, the loop ends early and the
   * partially filled target is returned.
   */
  private static CjBitmap reduceST(N_FastCrossjoinContext context, N_FactPage factPage,
                                   ImmutableRoaringBitmap bitsToTest,
                                   N_IFastNoEmpty nonEmptyCalculator,
                                   CjBitmap target) {
    BatchIterator batchIter = bitsToTest.getBatchIterator();
    int[] buffer = new int[BATCH_SIZE];
    while (batchIter.hasNext() && !context.stopCalculating()) {
      runBatch(factPage, buffer, batchIter.nextBatch(buffer), nonEmptyCalculator, target);
    }

    return target;
  }

  /**
   * Submits one pool task per batch. Each task gets its own index array, because the loop does not
   * wait for tasks to run. Each also gets its own cloned calculator, because the probe keeps state
   * between indexes. Each task fills a fresh bitmap, and the results are ORed into the target on
   * the calling thread, so the target is never written by a pool task.
   */
  private static CjBitmap reduceMT(N_FastCrossjoinContext context, N_FactPage factPage,
                                   ImmutableRoaringBitmap bitsToTest,
                                   N_IFastNoEmpty nonEmptyCalculator,
                                   CjBitmap target,
                                   ExecutorService pool, String name, int setIndex) {
    List<Future<CjBitmap>> futures = new ArrayList<>();
    BatchIterator batchIter = bitsToTest.getBatchIterator();
    while (batchIter.hasNext() && !context.stopCalculating()) {
      int[] batch = new int[BATCH_SIZE];
      int count = batchIter.nextBatch(batch);
      // An empty batch would submit a task with nothing to test, so it is skipped.
      if (count == 0) continue;

      N_IFastNoEmpty localProbe = nonEmptyCalculator.clone();
      futures.add(pool.submit(() -> runBatch(factPage, batch, count, localProbe, new CjBitmap())));
    }

    try {
      // `future.get` blocks in submission order. The first failed task raises an
      // `ExecutionException` here, even if later tasks are still running.
      for (Future<CjBitmap> future : futures) target.or(future.get());
      return target;
    } catch (InterruptedException ex) {
      OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN
          .error("[fast-crossjoin] interrupted while reducing %d - %s"
              .formatted(setIndex, name), ex);

      // Sets the interrupt flag again before throwing, so code further up the calling thread can
      // still see that it was interrupted.
      Thread.currentThread().interrupt();
      throw new RuntimeException(ex);
    } catch (ExecutionException ex) {
      OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN
          .error("[fast-crossjoin] error while reducing %d - %s"
              .formatted(setIndex, name), ex);

      // The remaining tasks are cancelled before the failure's cause is rethrown wrapped in a
      // `RuntimeException`. Tasks that already finished are not affected by the cancel.
      cancel(futures);
      throw new RuntimeException(ex.getCause());
    }
  }

  /**
   * Passing true to `cancel` also interrupts tasks that are already running, not just those still
   * waiting in the pool queue.
   */
  private static void cancel(List<Future<CjBitmap>> futures) {
    futures.forEach(future -> future.cancel(true));
  }

  /**
   * Tests only the first `count` entries of the batch. In `reduceST` the shared buffer can still
   * hold values from an earlier, longer batch past that point. For each index, the probe is fed
   * that tuple's bits through `addAndClear` before `isNoEmpty` is read. The index is set in
   * `reducer` only when the probe reports non-empty.
   */
  private static CjBitmap runBatch(N_FactPage factPage, int[] batch, int count,
                                   N_IFastNoEmpty probe, CjBitmap reducer) {
    for (int ii = 0; ii < count; ii++) {
      int bit = batch[ii];
      probe.addAndClear(factPage, bit);

      if (probe.isNoEmpty()) {
        reducer.setBit(bit);
      }
    }

    return reducer;
  }

  /**
   * Chooses the non-empty calculator by tuple width. One-hierarchy tuples use the factory with
   * bitmaps cached per page, set and set index. Wider tuples use the roaring AND over tuples
   * fetched by index. Filter members are passed only when `isfcjReduce` is set, and null
   * otherwise.
   */
  private static N_IFastNoEmpty createFastAndTor(N_FastCrossjoinContext context,
                                                 OlapFactsBitmap globalBitmap,
                                                 List<OlapScalarEntityFactColumn> measureCols,
                                                 boolean isfcjReduce,
                                                 N_FastCj_Cache filterMembers,
                                                 N_FactPage factPage,
                                                 int setIndex, S_FactTuplesDef tuples,
                                                 int tupleListCardinality) {
    if (tupleListCardinality == 1) {
      BitmapCache cache = context.getCacheForTupleBitmaps(factPage, tuples, setIndex);

      return FastNoEmptyFactory.createForFastCrossjoin(factPage, globalBitmap, measureCols,
          tuples, cache, isfcjReduce ? filterMembers : null);
    } else {
      return new N_FastCrossjoinAndTorTupleRoaring(tuples::get,
          factPage, measureCols, globalBitmap,
          isfcjReduce ? filterMembers : null,
          tupleListCardinality);
    }
  }

  /**
   * Builds the first reducer bitmap of tuple indexes for one fact page. If the page's global
   * bitmap is zero, the given reducing bitmap is returned unchanged with no test. Otherwise each
   * candidate index is either carried over from `newReducingBitmap` or tested by ANDing the global
   * bitmap with the tuple's fact bits.
   */
  @NotNull
  CjBitmap fastcrossjoin_init(N_FastCrossjoinContext context, N_FactPage factPage,
                              OlapTupleDimensionality cjTupleDimensionality,
                              S_FactTuplesDef tuples,
                              @Nullable CjBitmap tupleFilter,
                              CjBitmap newReducingBitmap) {
    OlapFactsBitmap globalBitmap = context.getGlobalBitmap(factPage);
    if (globalBitmap.isZero()) {
      return newReducingBitmap;
    }

    CjBitmap tupleSetReducer = CjBitmapHelper.createBitmap();

    IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();

    // A `MutableInt` is used because the lambda below cannot assign a local int. It counts only
    // the indexes that were tested and kept, not those carried over.
    MutableInt count = new MutableInt(0);

    // Runs sequentially and reuses one `andTor` for all indexes. That is why the bitmap is cleared
    // at the end of each test.
    IntConsumer nonEmptyCalculator = (i) -> {
      if (newReducingBitmap.contains(i)) {
        tupleSetReducer.setBit(i);
      } else {
        andTor.add(globalBitmap);

        S_FactTupleDef tuple = tuples.get(i);
        factPage.addForCj(andTor, tuple);

        // A tested index is kept when the AND is non-empty, or when the `andTor` reports that
        // nothing was added to it.
        if (andTor.isNoEmpty() || andTor.noAdds()) {
          count.increment();
          tupleSetReducer.setBit(i);
        }

        // Clearing here resets the shared `andTor`, so the next index starts from an empty AND.
        andTor.clear();
      }
    };

    // Without a filter, all indexes from 0 to `size - 1` are visited, subject to the row limit.
    // With a filter, only the filter's indexes are visited and no limit applies.
    if (tupleFilter == null) {
      int maxInitRow = context.getInitialNonEmptyMaxRow();

      for (int i = 0; i < tuples.size(); ++i) {
        // past the limit, the remaining tuples are kept without being tested
        if (maxInitRow > 0 && count.intValue() > maxInitRow) {
          // For example, with a limit of 100, if the 101st kept tuple was found before index 350,
          // then at i = 350 the result becomes the range from 350 to `tuples.size()` ORed with the
          // kept indexes. A limit of 0 or below disables this cut-off.
          CjBitmap bitmap = CjBitmapHelper.createBitmapSingleRange(i, tuples.size());
          bitmap.or(tupleSetReducer);

          return bitmap;
        }

        nonEmptyCalculator.accept(i);
      }
    } else {
      tupleFilter.forEach(nonEmptyCalculator);
    }

    return tupleSetReducer;
  }

  public abstract long getRowCount();

  /**
   * Wraps an aggregation whose outcome can be read back as one scalar entity.
   */
  public interface IFactAggregator {

    OlapScalarEntity asScalarEntity();
  }
}
