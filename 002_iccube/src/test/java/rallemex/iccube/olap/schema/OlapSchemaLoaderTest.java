/*
 * Checks how schemas are loaded and how fact rows are indexed. It covers the demo facts, the
 * per-hierarchy tasks of N_FactPageTasks, the refusal of malformed fact rows, and measures kept
 * per cube. demoPage and rows read bitmaps from the shared DemoSchema cube. batch builds task
 * lists by hand so that row numbering and failure handling can be traced without a real schema.
 * badFactRowsAreRefused reuses one hand-built OlapSchemaFile and reloads it after each change to
 * its rows.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchHierarchiesInfoI;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageTaskI;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageTasks;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_PartitionedMeasureGroup;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

import static org.junit.jupiter.api.Assertions.*;

class OlapSchemaLoaderTest {

    static N_FactPage demoPage() {
        // The cast expects the demo group to be partitioned; the test below expects its first page
        // to hold every row of the group.
        N_PartitionedMeasureGroup group = (N_PartitionedMeasureGroup) DemoSchema.CUBE.getFactManager("Sales").getMeasureGroup();
        return group.getFactPages().getFirst();
    }

    static MutableRoaringBitmap rows(N_FactPage page, String member) {
        OlapMember m = (OlapMember) DemoSchema.lookup(member);
        // Reads the bitmap stored for the member's index in its hierarchy's dimensionality index
        // and copies it into a mutable roaring bitmap. The copy lets the tests compare it with
        // equals and combine it with or.
        return ((OlapFactsBitmapRoaringBuffer) page.getForRead(m.getHierarchy().getTupleDimensionalityIndex(), m.getIndex())).asRoaring().toMutableRoaringBitmap();
    }

    @Test
    void demoSchemaFactsAreIndexedInFileOrder() {
        N_FactPage page = demoPage();
        assertEquals(36, page.getNumberOfRows());
        // Both counts are 36, so the single page read by demoPage holds every fact row of the
        // measure group.
        assertEquals(36, DemoSchema.CUBE.getFactManager("Sales").getMeasureGroup().getRowCount());
        // France's rows come first in the file: rows 0 to 7
        assertEquals(MutableRoaringBitmap.bitmapOfRange(0, 8), rows(page, "[Geography].[France]"));
        // A parent member's rows are the union of its children's rows. The short names such as
        // [France] resolve without the [Geography] prefix.
        assertEquals(MutableRoaringBitmap.or(rows(page, "[France]"), rows(page, "[Germany]"), rows(page, "[Spain]")), rows(page, "[Europe]"));
        // The All member covers every row, 0 to 35.
        assertEquals(MutableRoaringBitmap.bitmapOfRange(0, 36), rows(page, "[Geography].[All]"));
        // A member with no fact rows gives an empty bitmap, not an error.
        assertTrue(rows(page, "[Mexico]").isEmpty());
        assertEquals(47, page.getColumn(0).get(0));
    }

    /**
     * Records the first row id each task of a hierarchy gets; a task of hierarchy 'failing' throws.
     */
    private static N_FactPageBatchHierarchiesInfoI batch(List<String> log, int rowCount, int failing) {
        // For each page, two tasks are built, one for hierarchy 0 and one for hierarchy 1. Each
        // logs "hierarchy:firstRowId" and claims rowCount rows. The log is locked because the
        // tasks may run on more than one thread, which is also why the test sorts it before
        // comparing.
        return page -> {
            List<N_FactPageTaskI> tasks = new ArrayList<>();
            for (int hierarchy = 0; hierarchy < 2; hierarchy++) {
                int idx = hierarchy;
                tasks.add(new N_FactPageTaskI() {
                    @Override
                    public int getHierarchyIdx() {
                        return idx;
                    }

                    @Override
                    public int process(N_CancellingContext context, int firstRowId) {
                        // Passing -1 as failing matches no hierarchy, so no task throws.
                        if (idx == failing) {
                            throw new IllegalStateException("failing task");
                        }
                        synchronized (log) {
                            log.add(idx + ":" + firstRowId);
                        }
                        // The returned count moves the next first row id of the same hierarchy.
                        // With restore(10) and 5 rows per batch, the first ids are 10, 15 and 20.
                        return rowCount;
                    }
                });
            }
            return tasks;
        };
    }

    @Test
    void tasksNumberRowsPerHierarchyAndReportFailures() {
        S_SchemaDef schemaDef = new S_SchemaDef("s", false, new int[]{1, 1});
        S_MeasureGroupDef mgDef = new S_MeasureGroupDef("c", "m", OlapPartitioningType.NONE, List.of(), new S_HierarchyDimensionality(0, 1));
        N_FactPage page = new N_FactPage(schemaDef, mgDef, new S_FactPageRef("c.m", 0), "page");
        N_CancellingContext context = () -> false;

        List<String> log = new ArrayList<>();
        N_FactPageTasks tasks = new N_FactPageTasks(new OlapEngineComponentConfiguration(), schemaDef, page);
        // Row numbering starts at 10 instead of 0.
        tasks.restore(10);
        for (int idx = 0; idx < 3; idx++) {
            tasks.addBatch(context, null, batch(log, 5, -1));
        }
        tasks.process(context, null);
        // Each hierarchy numbers its rows on its own. Both see the same sequence 10, 15, 20 across
        // the three batches.
        assertEquals(List.of("0:10", "0:15", "0:20", "1:10", "1:15", "1:20"), log.stream().sorted().toList());
        // 25 is the restored 10 plus three batches of 5 rows.
        assertEquals(25, tasks.onFactsProcessingCompleted());

        N_FactPageTasks failing = new N_FactPageTasks(new OlapEngineComponentConfiguration(), schemaDef, page);
        failing.addBatch(context, null, batch(new ArrayList<>(), 5, 1));
        // The exception of hierarchy 1's task reaches the caller of process.
        assertThrows(IllegalStateException.class, () -> failing.process(context, null));
        // Integer.MIN_VALUE is what the failed processing reports instead of a row count.
        assertEquals(Integer.MIN_VALUE, failing.onFactsProcessingCompleted());
        // the failed hierarchy's queue is never drained again: a producer waiting for room gets the error
        RuntimeException stopped = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(RuntimeException.class, () -> {
            // Batches are added until addBatch throws. The 10-second timeout stops the test if no
            // error is ever raised.
            for (; ; ) {
                failing.addBatch(context, null, batch(new ArrayList<>(), 5, -1));
            }
        }));
        // The error seen by the producer wraps the task's original IllegalStateException.
        assertInstanceOf(IllegalStateException.class, stopped.getCause());
    }

    @Test
    void badFactRowsAreRefused() {
        // Builds a minimal schema by hand: dimension D has one member, a, and cube C has group G
        // with a single measure M and facts over D. A row such as "a;1" holds one cell per listed
        // hierarchy and then one per measure, separated by ';'.
        OlapSchemaLoader loader = new OlapSchemaLoader(new OlapEngineComponentConfiguration());
        OlapSchemaFile file = new OlapSchemaFile();
        file.name = "bad";
        OlapSchemaFile.Dimension dimension = new OlapSchemaFile.Dimension();
        dimension.name = "D";
        OlapSchemaFile.Hierarchy hierarchy = new OlapSchemaFile.Hierarchy();
        hierarchy.name = "D";
        OlapSchemaFile.Level level = new OlapSchemaFile.Level();
        level.name = "L";
        hierarchy.levels.add(level);
        OlapSchemaFile.Member member = new OlapSchemaFile.Member();
        member.name = "a";
        hierarchy.members.add(member);
        dimension.hierarchies.add(hierarchy);
        file.dimensions.add(dimension);
        OlapSchemaFile.Cube cube = new OlapSchemaFile.Cube();
        cube.name = "C";
        OlapSchemaFile.MeasureGroup group = new OlapSchemaFile.MeasureGroup();
        group.name = "G";
        group.measures.add(new OlapSchemaFile.Measure());
        group.measures.getFirst().name = "M";
        OlapSchemaFile.Facts facts = new OlapSchemaFile.Facts();
        facts.hierarchies = "D";
        group.facts.add(facts);
        cube.measureGroups.add(group);
        file.cubes.add(cube);

        facts.rows.add("a;1");
        // A single well-formed row loads as one fact row.
        assertEquals(1, loader.load(file).lookupCube("C").getFactManager("G").getMeasureGroup().getRowCount());
        facts.rows.add("b;1");
        // One row with an unknown member makes the whole load fail, even though the first row is
        // valid.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> loader.load(file)).getMessage().contains("unknown member [b]"));
        facts.rows.set(1, "a");
        // "a" has one cell, while one hierarchy plus one measure need two.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> loader.load(file)).getMessage().contains("2 cells expected"));
    }

    @Test
    void eachCubeHasItsOwnMeasures(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("two-cubes.xml");
        // Appends a second cube by replacing the closing schema tag with the new cube followed by
        // the tag, so the demo file's own content stays unchanged.
        Files.writeString(file, Files.readString(DemoSchema.FILE.toPath()).replace("</schema>", """
                <cube name="Budget"><measureGroup name="Plan"><measure name="Target" aggregation="SUM"/>
                <facts hierarchies="Geography"><row>France;10</row></facts></measureGroup></cube></schema>"""));
        OlapSchema schema = new OlapSchemaLoader(new OlapEngineComponentConfiguration()).load(file.toFile());
        // Each entry is a cube name followed by the measures it should have, in declaration order.
        // subList(1, ...) drops the name before comparing, so Budget must show only Target and
        // none of Sales' measures.
        for (String[] cube : new String[][]{{"Sales", "Amount", "Quantity"}, {"Budget", "Target"}}) {
            List<String> measures = schema.lookupCube(cube[0]).getMeasuresDimension().getMeasureMembers(null).stream().map(m -> m.getName(OlapNameContext.DEFAULT_VALUES)).toList();
            assertEquals(List.of(cube).subList(1, cube.length), measures);
        }
    }
}
