/*
 * Builds an OlapSchema from a schema file and loads the facts of each measure group. load(File)
 * unmarshals the XML with JAXB. load(OlapSchemaFile) then adds the measures dimension and the
 * file's dimensions, numbering hierarchies from 1, and records each hierarchy's member count in an
 * S_SchemaDef that every measure group is built against. For each facts element, loadMeasureGroup
 * creates a fact page in file order. loadFacts parses that page's rows into batches, which a
 * thread pool indexes through N_FactPageTasks. The node measure group is told when each page is
 * complete, and then once when all its facts are complete.
 */
package rallemex.iccube.olap.schema;

import rallemex.common.xml.CdXmlUnmarshallerListeners;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageRowsBatch;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageTasks;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Builds a schema from a schema file (OlapSchemaFile) and loads its facts: each facts element
 * becomes a fact page whose rows are indexed through N_FactPageTasks, by batches.
 */
public class OlapSchemaLoader {

    /**
     * Rows per batch: 2,500 rows give batches of 1,000, 1,000 and 500, the last one sent after the
     * loop.
     */
    static final int BATCH_SIZE = 1_000;

    /**
     * Handed to the N_FactPageTasks of every page.
     */
    private final OlapEngineComponentConfiguration configuration;

    public OlapSchemaLoader(OlapEngineComponentConfiguration configuration) {
        this.configuration = configuration;
    }

    public OlapSchema load(File file) {
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance(OlapSchemaFile.class).createUnmarshaller();
            unmarshaller.setListener(new CdXmlUnmarshallerListeners());
            return load((OlapSchemaFile) unmarshaller.unmarshal(file));
        } catch (JAXBException ex) {
            // Any JAXB failure is rethrown as IllegalArgumentException naming the file, with the
            // cause kept.
            throw new IllegalArgumentException("schema file [" + file + "] : " + ex.getMessage(), ex);
        }
    }

    public OlapSchema load(OlapSchemaFile file) {
        OlapSchema schema = new OlapSchema(file.name);
        // Added first, with argument 0, before any file hierarchy; the file's hierarchies take
        // indexes from 1.
        schema.addDimension(new OlapMeasuresDimension(0));
        // The next free tuple dimensionality index, shared across all dimensions: dimensions of 2
        // and 1 hierarchies get indexes 1, 2 and 3, leaving 4.
        int hierarchyIndex = 1;
        for (OlapSchemaFile.Dimension dimensionDef : file.dimensions) {
            OlapDimension dimension = new OlapDimension(dimensionDef.name, true);
            for (OlapSchemaFile.Hierarchy hierarchyDef : dimensionDef.hierarchies) {
                createHierarchy(dimension.addHierarchy(hierarchyDef.name, hierarchyIndex++), hierarchyDef);
            }
            schema.addDimension(dimension);
        }
        // One slot per index handed out so far, slot 0 included.
        int[] memberCounts = new int[hierarchyIndex];
        // Runs after every hierarchy's members were created, so each count is final. It includes
        // the measures dimension, whose hierarchies write their own slots.
        for (OlapDimension dimension : schema.getDimensions()) {
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                memberCounts[hierarchy.getTupleDimensionalityIndex()] = hierarchy.getMemberCount();
            }
        }
        // Built before any cube, since every measure group and fact page below is created against
        // it.
        S_SchemaDef schemaDef = new S_SchemaDef(file.name, file.factPartitioning, memberCounts);

        for (OlapSchemaFile.Cube cubeDef : file.cubes) {
            OlapRegularCube cube = new OlapRegularCube(schema, cubeDef.name, cubeDef.description);
            // A null caption leaves the localization unchanged.
            schema.getLocalization().setCubeCaption(cubeDef.name, cubeDef.caption);
            for (OlapSchemaFile.MeasureGroup measureGroupDef : cubeDef.measureGroups) {
                loadMeasureGroup(schema, schemaDef, cube, measureGroupDef);
            }
            // Added only after all its measure groups have loaded, so a failing group keeps the
            // cube out of the schema.
            schema.addCube(cube);
        }
        return schema;
    }

    private static void createHierarchy(OlapHierarchy hierarchy, OlapSchemaFile.Hierarchy def) {
        // Each hierarchy starts with an "(All)" level and an All member whose name and key are
        // both "All". Top-level members of the file become children of that member at the first
        // file level.
        OlapLevel allLevel = hierarchy.addLevel("(All)");
        hierarchy.setAllMember(hierarchy.addMember(allLevel, null, "All", "All"));
        List<OlapLevel> levels = new ArrayList<>();
        def.levels.forEach(level -> levels.add(hierarchy.addLevel(level.name)));
        createMembers(hierarchy, levels, 0, hierarchy.getAllMember(), def.members);
    }

    private static void createMembers(OlapHierarchy hierarchy, List<OlapLevel> levels, int depth, OlapMember parent, List<OlapSchemaFile.Member> defs) {
        for (OlapSchemaFile.Member def : defs) {
            // With two file levels, a member nested three deep reaches depth 2 and is rejected. A
            // hierarchy with no levels rejects any member.
            if (depth >= levels.size()) {
                throw new IllegalArgumentException("member [" + def.name + "] deeper than the levels of " + hierarchy);
            }
            // When a member has no key, its name serves as its key.
            OlapMember member = hierarchy.addMember(levels.get(depth), parent, def.name, def.key != null ? def.key : def.name);
            createMembers(hierarchy, levels, depth + 1, member, def.children);
        }
    }

    private void loadMeasureGroup(OlapSchema schema, S_SchemaDef schemaDef, OlapRegularCube cube, OlapSchemaFile.MeasureGroup def) {
        OlapMeasuresDimension measures = cube.getMeasuresDimension();
        List<S_MeasureDef> measureDefs = new ArrayList<>();
        for (OlapSchemaFile.Measure measureDef : def.measures) {
            // Measures go into the cube's measures dimension. Each one's index is its position in
            // this group, taken before the add, so the first measure gets 0.
            measures.addMeasure(measureDef.name, def.name, measureDef.aggregation, measureDefs.size());
            // The size is read before add, so the reference equals the index given just above.
            measureDefs.add(new S_MeasureDef(measureDef.name, new S_MeasureRef(measureDefs.size()), measureDef.aggregation));
        }
        // The union of the hierarchies of every facts element, without duplicates and in
        // first-seen order: "Time;Product" and "Product;Geo" give Time, Product, Geo.
        Set<OlapHierarchy> indexing = new LinkedHashSet<>();
        for (OlapSchemaFile.Facts facts : def.facts) {
            indexing.addAll(resolveHierarchies(schema, facts.hierarchies));
        }
        S_HierarchyDimensionality indexingHierarchies = new S_HierarchyDimensionality(indexing.stream().mapToInt(OlapHierarchy::getTupleDimensionalityIndex).toArray());
        S_MeasureGroupDef measureGroupDef = new S_MeasureGroupDef(cube.getNameX(), def.name, def.partitioning, measureDefs, indexingHierarchies);
        S_CubeDef cubeDef = new S_CubeDef(cube.getNameX());

        // One FULL_LOAD context is shared by every page of this group and by the completion calls.
        N_BuildSchemaContext context = new N_BuildSchemaContext(S_BuildSchemaContextKind.FULL_LOAD);
        N_MeasureGroup measureGroup = N_MeasureGroup.create(S_BuildSchemaContextKind.FULL_LOAD, schemaDef, cubeDef, measureGroupDef);
        // The partition index is the facts element's position, and an unnamed page is named after
        // the group, e.g. "Sales-1".
        for (int partitionIndex = 0; partitionIndex < def.facts.size(); partitionIndex++) {
            OlapSchemaFile.Facts facts = def.facts.get(partitionIndex);
            S_FactPageRef ref = new S_FactPageRef(measureGroupDef.getName(), partitionIndex);
            N_FactPage page = measureGroup.createFactPage(new N_BuildFactContext(schemaDef, context), cubeDef.getRef(), measureGroupDef.getRef(),
                    ref, false, partitionIndex, facts.name != null ? facts.name : def.name + "-" + partitionIndex);
            // Resolved again for this element alone, so row columns follow this element's own
            // hierarchy order, not the union order.
            page.setNumberOfRows(loadFacts(context, schemaDef, page, resolveHierarchies(schema, facts.hierarchies), def.measures.size(), facts.rows));
            // Each page is completed before the next one is created. The group-wide completion
            // below runs once, with the union of hierarchies.
            measureGroup.onTableRowsProcessingCompleted(context, ref);
        }
        measureGroup.onProcessFactsCompleted(context, indexingHierarchies);

        // The distinct dimensions of the indexing hierarchies, in first-seen order; two
        // hierarchies of one dimension give it once.
        List<OlapDimension> dimensions = indexing.stream().map(OlapHierarchy::getDimension).distinct().toList();
        cube.addMeasureGroup(measureGroupDef, new OlapFactMeasureGroupBaseManager(def.name, dimensions, measureGroup));
    }

    /**
     * Indexes the rows by batches: each batch's tasks are queued per hierarchy, and workers
     * process the queues.
     *
     * @return the number of rows loaded
     */
    int loadFacts(N_BuildSchemaContext context, S_SchemaDef schemaDef, N_FactPage page, List<OlapHierarchy> hierarchies,
                  int measureCount, List<String> rows) {
        // Indexes in column order: the member in cell i belongs to hierarchy hierarchyIndexes[i].
        int[] hierarchyIndexes = hierarchies.stream().mapToInt(OlapHierarchy::getTupleDimensionalityIndex).toArray();
        N_FactPageTasks tasks = new N_FactPageTasks(configuration, schemaDef, page);
        OlapSchemaFactsBuilderStats stats = new OlapSchemaFactsBuilderStats();
        // One thread per hierarchy plus one, capped by the processor count: 3 hierarchies on 8
        // processors give 4 threads, and none give 1.
        ExecutorService workers = Executors.newFixedThreadPool(Math.min(hierarchyIndexes.length + 1, Runtime.getRuntime().availableProcessors()));
        List<Future<?>> processing = new ArrayList<>();
        try {
            N_FactPageRowsBatch batch = new N_FactPageRowsBatch(hierarchyIndexes, schemaDef.getIndexingHierarchyArraySize());
            for (String row : rows) {
                // Limit -1 keeps trailing empty cells: "a;b;" gives three cells, the last an empty
                // measure value, rather than two.
                String[] cells = row.split(";", -1);
                // With 2 hierarchies and 3 measures, each row must have exactly 5 cells.
                if (cells.length != hierarchies.size() + measureCount) {
                    throw new IllegalArgumentException("fact row [" + row.trim() + "] of [" + page.getName() + "]: "
                            + (hierarchies.size() + measureCount) + " cells expected");
                }
                OlapMember[] members = new OlapMember[hierarchies.size()];
                for (int pos = 0; pos < members.length; pos++) {
                    // Cells are trimmed; an unknown member throws and ends the load.
                    members[pos] = lookupMember(hierarchies.get(pos), cells[pos].trim());
                }
                Double[] values = new Double[measureCount];
                for (int column = 0; column < measureCount; column++) {
                    String cell = cells[members.length + column].trim();
                    // An empty cell stands for no value; text that is not a number makes
                    // Double.valueOf throw NumberFormatException.
                    values[column] = cell.isEmpty() ? null : Double.valueOf(cell);
                }
                batch.addRow(members, values);
                // A full batch is handed to the tasks and a worker is submitted to process it. A
                // fresh batch is then started, so a submitted batch is never added to again.
                if (batch.size() == BATCH_SIZE) {
                    tasks.addBatch(context, stats, batch);
                    processing.add(workers.submit(() -> tasks.process(context, stats)));
                    batch = new N_FactPageRowsBatch(hierarchyIndexes, schemaDef.getIndexingHierarchyArraySize());
                }
            }
            // Sends the partial last batch; when there are no rows at all, nothing is submitted.
            if (batch.size() > 0) {
                tasks.addBatch(context, stats, batch);
                processing.add(workers.submit(() -> tasks.process(context, stats)));
            }
            // Waits for every submitted worker, so the shutdownNow below interrupts no batch still
            // in progress.
            for (Future<?> future : processing) {
                try {
                    future.get();
                } catch (Exception ex) {
                    // recorded by the tasks: the count below tells
                }
            }
        } finally {
            // Also runs when a row fails to parse, interrupting any workers still running.
            workers.shutdownNow();
        }
        int rowCount = tasks.onFactsProcessingCompleted();
        // Integer.MIN_VALUE from the tasks marks a failed load and is turned into an
        // IllegalStateException.
        if (rowCount == Integer.MIN_VALUE) {
            throw new IllegalStateException("facts of [" + page.getNameForStats() + "] could not be loaded");
        }
        OlapLoggers.BUILDER.info("[facts] [" + page.getNameForStats() + "] " + rowCount + " row(s) loaded");
        return rowCount;
    }

    private static OlapMember lookupMember(OlapHierarchy hierarchy, String nameOrKey) {
        // A linear scan over all the hierarchy's members, the All member included. The key is
        // compared case-sensitively and the name without case, and the first match wins: "all"
        // finds the All member by its name.
        for (OlapMember member : hierarchy.getMembers()) {
            if (member.getKey().equals(nameOrKey) || OlapCaseInsensitiveName.equals(member.getName(OlapNameContext.DEFAULT_VALUES), nameOrKey)) {
                return member;
            }
        }
        throw new IllegalArgumentException("unknown member [" + nameOrKey + "] of " + hierarchy);
    }

    private static List<OlapHierarchy> resolveHierarchies(OlapSchema schema, String names) {
        List<OlapHierarchy> hierarchies = new ArrayList<>();
        // Entries are separated by ';' and split at the first '.' only: "Time.Fiscal.Year" names
        // dimension "Time" and hierarchy "Fiscal.Year".
        for (String name : names.split(";")) {
            String[] parts = name.trim().split("\\.", 2);
            // The measures dimension is skipped, so a facts element cannot name it.
            OlapDimension dimension = schema.getDimensions().stream()
                    .filter(d -> !d.isMeasures() && OlapCaseInsensitiveName.equals(d.getName(OlapNameContext.DEFAULT_VALUES), parts[0]))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("unknown dimension [" + parts[0] + "]"));
            // A bare dimension name takes its first hierarchy; getFirst throws
            // NoSuchElementException when the dimension has none.
            hierarchies.add(parts.length == 1 ? dimension.getHierarchies().getFirst() : dimension.getHierarchies().stream()
                    .filter(h -> OlapCaseInsensitiveName.equals(h.getName(OlapNameContext.DEFAULT_VALUES), parts[1]))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("unknown hierarchy [" + name + "]")));
        }
        return hierarchies;
    }
}
