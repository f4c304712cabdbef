/*
 * Collects fact rows and turns them into page-loading tasks: one per indexing hierarchy plus one
 * for the measure values. Rows are added with addRow, then createTasks builds tasks that each walk
 * every row, giving row i the id firstRowId + i. All tasks read the same two lists when they run,
 * so adding rows after createTasks changes what those tasks process.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fact rows read from a schema file: per row, its member of each indexing hierarchy (in the order
 * of hierarchyIndexes) and its measure values (null for none).
 */
public class N_FactPageRowsBatch implements N_FactPageBatchHierarchiesInfoI {

    private final int[] hierarchyIndexes;
    private final int valuesQueueIdx;
    /**
     * Parallel lists: entry i of members and entry i of values belong to the same row.
     */
    private final List<OlapMember[]> members = new ArrayList<>();
    private final List<Double[]> values = new ArrayList<>();

    /**
     * @param valuesQueueIdx the queue of the measure values (the extra slot after the hierarchies)
     */
    public N_FactPageRowsBatch(int[] hierarchyIndexes, int valuesQueueIdx) {
        this.hierarchyIndexes = hierarchyIndexes;
        this.valuesQueueIdx = valuesQueueIdx;
    }

    public void addRow(OlapMember[] rowMembers, Double[] rowValues) {
        members.add(rowMembers);
        values.add(rowValues);
    }

    public int size() {
        return members.size();
    }

    @Override
    public List<N_FactPageTaskI> createTasks(N_FactPage page) {
        List<N_FactPageTaskI> tasks = new ArrayList<>();
        for (int pos = 0; pos < hierarchyIndexes.length; pos++) {
            // Copied because the lambda can capture only an effectively final value, not the loop
            // variable.
            int position = pos;
            int hierarchyIdx = hierarchyIndexes[pos];
            tasks.add(task(hierarchyIdx, (row, rowId) -> {
                // Indexes the row under its member and under every ancestor up to the root; a
                // member with two ancestors adds the row three times for this hierarchy.
                for (OlapMember member = members.get(row)[position]; member != null; member = member.getParent()) {
                    page.addRow(hierarchyIdx, member.getIndex(), rowId);
                }
            }));
        }
        tasks.add(task(valuesQueueIdx, (row, rowId) -> {
            Double[] rowValues = values.get(row);
            for (int column = 0; column < rowValues.length; column++) {
                // Column j of the page takes value j of the row, and null entries are stored as
                // given.
                page.getColumn(column).set(rowId, rowValues[column]);
            }
        }));
        return tasks;
    }

    private interface RowProcessor {
        void process(int row, int rowId);
    }

    private N_FactPageTaskI task(int hierarchyIdx, RowProcessor processor) {
        return new N_FactPageTaskI() {
            @Override
            public int getHierarchyIdx() {
                return hierarchyIdx;
            }

            @Override
            public int process(N_CancellingContext context, int firstRowId) {
                // Checked once per task, before any row is touched.
                if (context.isCancelling()) {
                    throw new OlapServerCancelledRequestException("[facts] loading cancelled");
                }
                for (int row = 0; row < members.size(); row++) {
                    processor.process(row, firstRowId + row);
                }
                // Every task reports the full batch size as its row count.
                return members.size();
            }
        };
    }
}
