package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.util.Arrays;

/**
 * A schema as the fact storage sees it: the member count of each hierarchy (by tuple
 * dimensionality index) and its build settings.
 */
public class S_SchemaDef {

    private final String name;
    private final boolean factPartitioningActive;
    /**
     * Not final: resizeDimension replaces the whole array rather than writing into it.
     */
    private int[] hierarchyMemberCounts;
    private final IOlapFactListFactory factsColumnListFactory = OlapScalarEntityFactColumn::new;
    private final S_FactBitmapContainerFactory factsBitmapContainerFactory = new S_FactBitmapContainerFactory();

    public S_SchemaDef(String name, boolean factPartitioningActive, int[] hierarchyMemberCounts) {
        this.name = name;
        this.factPartitioningActive = factPartitioningActive;
        // Cloned so that later changes to the caller's array are not seen.
        this.hierarchyMemberCounts = hierarchyMemberCounts.clone();
    }

    public String getName() {
        return name;
    }

    public boolean isFactPartitioningActive() {
        return factPartitioningActive;
    }

    /**
     * The schema files are loaded whole: there is no incremental load.
     */
    public boolean isIncrLoadActive() {
        return false;
    }

    /**
     * The size of the arrays indexed by hierarchy index.
     */
    public int getIndexingHierarchyArraySize() {
        // May grow after resizeDimension reaches a hierarchy index past the current end.
        return hierarchyMemberCounts.length;
    }

    public int getHierarchyMemberCount(int hierarchyIndex) {
        // An index at or beyond getIndexingHierarchyArraySize() throws.
        return hierarchyMemberCounts[hierarchyIndex];
    }

    public IOlapFactListFactory getFactsColumnListFactory() {
        return factsColumnListFactory;
    }

    public S_FactBitmapContainerFactory getFactsBitmapContainerFactory() {
        return factsBitmapContainerFactory;
    }

    /**
     * A hierarchy got new members.
     */
    public synchronized void resizeDimension(N_BuildSchemaContext context, S_IncrLoadDimensionUpdateDef update) {
        // Grows the array to cover the updated index. With length 3 and index 5 it becomes length
        // 6, and the new slots start at 0.
        int[] counts = Arrays.copyOf(hierarchyMemberCounts, Math.max(hierarchyMemberCounts.length, update.hierarchyIndex() + 1));
        // Never lowers a count: 10 existing members and an update of 8 leave 10.
        counts[update.hierarchyIndex()] = Math.max(counts[update.hierarchyIndex()], update.memberCount());
        // The new array is filled before it is assigned, and the old one is never written again.
        hierarchyMemberCounts = counts;
    }
}
