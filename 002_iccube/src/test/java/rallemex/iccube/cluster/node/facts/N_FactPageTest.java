/*
 * Tests a partitioned measure group of the demo Sales cube and its first fact page. The checks
 * cover per-member fact bitmaps, the no-empty answers under a global row filter and with a
 * null-checked column, and the OR of several bitmaps. They also cover which measure group class
 * create picks, the crossjoin's initial bitmap with and without a row limit, and its reduction
 * with and without a thread pool. A save of the partitions is then restored into a new group and
 * compared row by row and member by member. GROUP and PAGE are shared by every test.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef_;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferEmpty;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOne;
import rallemex.iccube.olap.schema.DemoSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

import static org.junit.jupiter.api.Assertions.*;

class N_FactPageTest {

    /**
     * The cast holds only while the demo Sales measure group is partitioned; every test reads its
     * first fact page.
     */
    private static final N_PartitionedMeasureGroup GROUP = (N_PartitionedMeasureGroup) DemoSchema.CUBE.getFactManager("Sales").getMeasureGroup();
    private static final N_FactPage PAGE = GROUP.getFactPages().getFirst();

    private static OlapMember member(String mdx) {
        return (OlapMember) DemoSchema.lookup(mdx);
    }

    /**
     * A member is keyed by its hierarchy's tuple dimensionality index and its own index, the same
     * pair getForRead takes.
     */
    private static boolean isNoEmpty(IFastNoEmpty fastNoEmpty, String mdx) {
        OlapMember member = member(mdx);
        return fastNoEmpty.isNoEmpty(member.getHierarchy().getTupleDimensionalityIndex(), member.getIndex());
    }

    /**
     * For example bitmap(1, 2) holds rows 1 and 2 and nothing else.
     */
    private static OlapFactsBitmap bitmap(int... rows) {
        return new OlapFactsBitmapRoaringBuffer(MutableRoaringBitmap.bitmapOf(rows));
    }

    @Test
    void membersWithAndWithoutFacts() {
        OlapMember measure = member("[Measures].[Amount]");
        // A measure member has no bitmap of rows on the page: getForRead returns null.
        assertNull(PAGE.getForRead(measure.getHierarchy().getTupleDimensionalityIndex(), measure.getIndex()));

        // The One bitmap keeps every row and no column is checked, so a member has facts exactly
        // when it owns rows on the page.
        IFastNoEmpty noFilter = FastNoEmptyFactory.createFastNoEmpty(PAGE, List.of(), OlapFactsBitmapRoaringBufferOne.INSTANCE);
        assertTrue(isNoEmpty(noFilter, "[France]"));
        assertFalse(isNoEmpty(noFilter, "[Mexico]"));
        assertFalse(isNoEmpty(noFilter, "[Feature Phone]"));

        // global filter: the rows of Canada only
        OlapMember canada = member("[Canada]");
        // With Canada's rows as the global filter, a member counts only through rows it shares
        // with Canada: France has none, America does.
        OlapFactsBitmap canadaRows = PAGE.getForRead(canada.getHierarchy().getTupleDimensionalityIndex(), canada.getIndex());
        IFastNoEmpty filtered = FastNoEmptyFactory.createFastNoEmpty(PAGE, List.of(), canadaRows);
        assertFalse(isNoEmpty(filtered, "[France]"));
        assertTrue(isNoEmpty(filtered, "[America]"));
        assertTrue(filtered.isNoEmpty(null));

        // rows whose Quantity is null: with the Quantity column they are no facts
        MutableRoaringBitmap nullQuantities = new MutableRoaringBitmap();
        // Collects the rows whose column 1 (Quantity) is null; the assertion below makes sure
        // there are some, else the following checks would prove nothing.
        for (int row = 0; row < PAGE.getNumberOfRows(); row++) {
            if (PAGE.getColumn(1).isNull(row)) {
                nullQuantities.add(row);
            }
        }
        assertFalse(nullQuantities.isEmpty());
        OlapFactsBitmap nullRows = new OlapFactsBitmapRoaringBuffer(nullQuantities);
        // Filtered down to those null rows, All has facts with no column checked but none once
        // column 1 is checked; over all rows France keeps its facts even with column 1 checked.
        assertTrue(isNoEmpty(FastNoEmptyFactory.createFastNoEmpty(PAGE, List.of(), nullRows), "[Geography].[All]"));
        assertFalse(isNoEmpty(FastNoEmptyFactory.createFastNoEmpty(PAGE, List.of(PAGE.getColumn(1)), nullRows), "[Geography].[All]"));
        assertTrue(isNoEmpty(FastNoEmptyFactory.createFastNoEmpty(PAGE, List.of(PAGE.getColumn(1)), OlapFactsBitmapRoaringBufferOne.INSTANCE), "[France]"));

        // An empty filter makes the whole check always zero, so no member has facts.
        IFastNoEmpty zero = FastNoEmptyFactory.createFastNoEmpty(PAGE, List.of(), OlapFactsBitmapRoaringBufferEmpty.INSTANCE);
        assertTrue(zero.isAlwaysZero());
        assertFalse(isNoEmpty(zero, "[France]"));
    }

    @Test
    void orTor() {
        // Trace: adding null is ignored and noAdds stays true; the empty bitmap counts as an add
        // but leaves the result empty; {1, 2} and {5} give {1, 2, 5}; once One is added the result
        // stays One even after {9}.
        IFactsBitmapOrTor orTor = OlapFactsBitmapAggregation.facts_createBitmapOrTor();
        orTor.add(null);
        assertTrue(orTor.noAdds());
        orTor.add(OlapFactsBitmapRoaringBufferEmpty.INSTANCE);
        assertFalse(orTor.noAdds());
        assertTrue(orTor.facts_asBitmap().isEmpty());
        orTor.add(bitmap(1, 2));
        orTor.add(bitmap(5));
        assertEquals(MutableRoaringBitmap.bitmapOf(1, 2, 5), ((OlapFactsBitmapRoaringBuffer) orTor.facts_asBitmap()).asRoaring());
        orTor.add(OlapFactsBitmapRoaringBufferOne.INSTANCE);
        orTor.add(bitmap(9));
        assertTrue(orTor.facts_asBitmap().isOne());
    }

    @Test
    void createPicksTheKindFromThePartitioning() {
        // The two group definitions differ only in partitioning and the two schema definitions
        // only in their active flag.
        S_MeasureGroupDef partitioned = new S_MeasureGroupDef("c", "m", OlapPartitioningType.DATA_TABLE_DEFINED, List.of(), new S_HierarchyDimensionality());
        S_MeasureGroupDef none = new S_MeasureGroupDef("c", "m", OlapPartitioningType.NONE, List.of(), new S_HierarchyDimensionality());
        S_SchemaDef active = new S_SchemaDef("s", true, new int[0]);
        S_SchemaDef inactive = new S_SchemaDef("s", false, new int[0]);
        // Only an active schema with a partitioning other than NONE yields the partitioned class;
        // each other pair yields the regular one.
        N_MeasureGroup group = N_MeasureGroup.create(S_BuildSchemaContextKind.FULL_LOAD, active, GROUP.cubeDef, partitioned);
        assertEquals(N_PartitionedMeasureGroup.class, group.getClass());
        assertEquals(N_RegularMeasureGroup.class, N_MeasureGroup.create(S_BuildSchemaContextKind.FULL_LOAD, inactive, GROUP.cubeDef, partitioned).getClass());
        assertEquals(N_RegularMeasureGroup.class, N_MeasureGroup.create(S_BuildSchemaContextKind.FULL_LOAD, active, GROUP.cubeDef, none).getClass());
        assertFalse(group.isLevelPartitioned());
    }

    /**
     * Repeats the level's members times times in order, so with n members the k-th member of copy
     * i sits at index i * n + k.
     */
    private static List<OlapTuple> tuples(String level, int times) {
        List<OlapTuple> tuples = new ArrayList<>();
        for (int idx = 0; idx < times; idx++) {
            ((OlapLevel) DemoSchema.lookup(level)).getMembers().forEach(member -> tuples.add(OlapTupleFactory.instance(member)));
        }
        return tuples;
    }

    @Test
    void crossjoinInitialRowLimitAndReductionOnAPool() {
        List<OlapTuple> countries = tuples("[Geography].[Geography].[Country]", 1);
        S_FactTuplesDef countriesDef = new S_FactTuplesDef_(countries);
        OlapTupleDimensionality dimensionality = countries.getFirst().getTupleDimensionality();
        // With 0 as the limit, only the five countries with facts are set and the sixth tuple is
        // not.
        N_FastCrossjoinContext unlimited = new N_FastCrossjoinContext(0, null, () -> false, () -> false);
        assertEquals(MutableRoaringBitmap.bitmapOf(0, 1, 2, 3, 4), GROUP.fastcrossjoin_init(unlimited, dimensionality, countriesDef, null, null));
        // past two tuples with facts, the others (Mexico too) are kept untested
        N_FastCrossjoinContext limited = new N_FastCrossjoinContext(2, null, () -> false, () -> false);
        // With a limit of 2, once two tuples with facts are found the rest are set untested,
        // giving all six bits 0 to 5.
        assertEquals(MutableRoaringBitmap.bitmapOfRange(0, 6), GROUP.fastcrossjoin_init(limited, dimensionality, countriesDef, null, null));

        // 75 copies of the articles make the list longer than one batch, so the reduction spans
        // several batches.
        List<OlapTuple> articles = tuples("[Product].[Product].[Article]", 75);
        assertTrue(articles.size() > N_MeasureGroup.BATCH_SIZE);
        N_FastCj_Cache france = new N_FastCj_Cache(OlapTupleFactory.instance(member("[France]")));
        ExecutorService pool = Executors.newFixedThreadPool(3);
        try {
            List<CjTupleListReducer> reduced = new ArrayList<>();
            // The same reduction runs once with no pool (null) and once on the three-thread pool;
            // both results must be equal.
            for (ExecutorService reducerPool : Arrays.asList(null, pool)) {
                N_FastCrossjoinContext context = new N_FastCrossjoinContext(0, reducerPool, () -> false, () -> false);
                context.setInitialSets(List.of(countriesDef, new S_FactTuplesDef_(articles)));
                // Every article starts as a candidate (an all-ones bitmap of the list's size) and
                // is checked against France.
                reduced.add(GROUP.fastcrossjoin_reduce(context, S_NonEmptyBehavior.of(List.of()), true, 1,
                        CjBitmapHelper.createBitmapAllOnes(articles.size()), france, CjBitmapHelper.createBitmap()));
            }
            assertEquals(reduced.get(0), reduced.get(1));
            // France has facts for Laptop, Desktop and Smartphone, not Feature Phone
            assertEquals(225, reduced.get(0).getCardinality());
            assertFalse(reduced.get(0).contains(3));
        } finally {
            // shutdownNow in finally stops the pool's threads even when an assertion fails.
            pool.shutdownNow();
        }
    }

    @Test
    void restoreReadsBackWhatSaveWrote(@TempDir File dir) throws Exception {
        OlapEngineBackupConfiguration setup = new OlapEngineBackupConfiguration("backup-");
        // Writes the group's partition content into the test's temporary folder.
        GROUP.savePartitionsContent(new N_BackupContext(), setup, dir);

        // The restored group is built from the same schema, cube and measure group definitions;
        // its page must exist before the restore fills it, and the restore reports 36 rows.
        N_PartitionedMeasureGroup restored = (N_PartitionedMeasureGroup) N_MeasureGroup.create(S_BuildSchemaContextKind.FULL_LOAD, GROUP.schemaDef, GROUP.cubeDef, GROUP.measureGroupDef);
        restored.createFactPage(null, GROUP.cubeDef.getRef(), GROUP.measureGroupDef.getRef(), new S_FactPageRef(GROUP.getName(), 0), true, 0, "restored");
        assertEquals(36, restored.restorePartitionContent(new N_RestoreContext(), setup, dir, 0, "restored"));

        N_FactPage page = restored.getFactPages().getFirst();
        // Each member's row bitmap on the restored page must equal the one on the saved page,
        // across geography, product and time members and Mexico too.
        for (String mdx : List.of("[France]", "[Europe]", "[Laptop]", "[2024-Q2]", "[Mexico]")) {
            OlapMember member = member(mdx);
            int hierarchy = member.getHierarchy().getTupleDimensionalityIndex();
            assertEquals(((OlapFactsBitmapRoaringBuffer) PAGE.getForRead(hierarchy, member.getIndex())).asRoaring(),
                    ((OlapFactsBitmapRoaringBuffer) page.getForRead(hierarchy, member.getIndex())).asRoaring(), mdx);
        }
        // All 36 rows must match: the values of column 0 and the null flags of column 1.
        for (int row = 0; row < 36; row++) {
            assertEquals(PAGE.getColumn(0).get(row), page.getColumn(0).get(row));
            assertEquals(PAGE.getColumn(1).isNull(row), page.getColumn(1).isNull(row));
        }
    }
}
