package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferEmpty;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * A page of facts of a measure group: for each indexing hierarchy, one bitmap of fact rows per
 * member (a member's rows include those of its descendants), and one value column per measure.
 * <p>
 * While the page is loaded, each hierarchy's bitmaps are written by one task queue at a time (see
 * N_FactPageTasks) and the value columns by the extra queue.
 */
public class N_FactPage {

    private final S_SchemaDef schemaDef;
    private final S_MeasureGroupDef measureGroupDef;
    private final S_FactPageRef ref;
    private final String name;
    /**
     * By hierarchy index, then member index. A null row means the hierarchy does not index this
     * page. A null entry means a member with no rows yet.
     */
    private final MutableRoaringBitmap[][] bitmaps;
    private final OlapScalarEntityFactColumn[] columns;
    /**
     * Volatile: written by setNumberOfRows and restore, read by queries with no lock.
     */
    private volatile int rowCount;

    public N_FactPage(S_SchemaDef schemaDef, S_MeasureGroupDef measureGroupDef, S_FactPageRef ref, String name) {
        this.schemaDef = schemaDef;
        this.measureGroupDef = measureGroupDef;
        this.ref = ref;
        this.name = name;
        this.bitmaps = new MutableRoaringBitmap[schemaDef.getIndexingHierarchyArraySize()][];
        for (int hierarchyIndex : measureGroupDef.getIndexingHierarchies().toArray()) {
            // Member arrays are sized by the member count known now; members added later fall
            // outside and read as empty.
            bitmaps[hierarchyIndex] = new MutableRoaringBitmap[schemaDef.getHierarchyMemberCount(hierarchyIndex)];
        }
        List<S_MeasureDef> measures = measureGroupDef.getMeasures();
        this.columns = new OlapScalarEntityFactColumn[measures.size()];
        for (int idx = 0; idx < columns.length; idx++) {
            columns[idx] = schemaDef.getFactsColumnListFactory().createColumn(measures.get(idx).name());
        }
    }

    public S_FactPageRef getRef() {
        return ref;
    }

    public String getName() {
        return name;
    }

    public String getMeasureGroupName() {
        return measureGroupDef.getMeasureGroupName();
    }

    public String getNameForStats() {
        return schemaDef.getName() + " : " + measureGroupDef.getName() + " : " + name;
    }

    public int getNumberOfRows() {
        return rowCount;
    }

    public void setNumberOfRows(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isIndexingHierarchy(int hierarchyIndex) {
        return hierarchyIndex < bitmaps.length && bitmaps[hierarchyIndex] != null;
    }

    /**
     * Adds a fact row to the member's bitmap (the caller adds it to the member's ancestors too).
     */
    public void addRow(int hierarchyIndex, int memberIndex, int row) {
        MutableRoaringBitmap[] members = bitmaps[hierarchyIndex];
        MutableRoaringBitmap bitmap = members[memberIndex];
        // Created on the member's first row, with no lock: it relies on one task queue at a time
        // writing a hierarchy's bitmaps.
        if (bitmap == null) {
            members[memberIndex] = bitmap = schemaDef.getFactsBitmapContainerFactory().create();
        }
        bitmap.add(row);
    }

    public OlapScalarEntityFactColumn[] getColumns() {
        return columns;
    }

    public OlapScalarEntityFactColumn getColumn(int columnIndex) {
        return columns[columnIndex];
    }

    /**
     * The rows of the member; null when the hierarchy does not index this page (no restriction).
     */
    @Nullable
    public OlapFactsBitmap getForRead(int hierarchyIndex, int memberIndex) {
        if (!isIndexingHierarchy(hierarchyIndex)) {
            return null;
        }
        MutableRoaringBitmap[] members = bitmaps[hierarchyIndex];
        // A member index past the array reads as an empty bitmap, not as no restriction.
        MutableRoaringBitmap bitmap = memberIndex < members.length ? members[memberIndex] : null;
        return bitmap != null ? new OlapFactsBitmapRoaringBuffer(bitmap) : OlapFactsBitmapRoaringBufferEmpty.INSTANCE;
    }

    public boolean isNoEmpty(int hierarchyIndex, int memberIndex) {
        OlapFactsBitmap bitmap = getForRead(hierarchyIndex, memberIndex);
        // An unindexed hierarchy does not restrict the page: the member has facts whenever the
        // page has any row.
        return bitmap == null ? rowCount > 0 : bitmap.isNoEmpty();
    }

    public OlapFactsBitmap getAllBitmap() {
        // Rows run from 0 to rowCount - 1: with 3 rows the bitmap is {0, 1, 2}.
        return new OlapFactsBitmapRoaringBuffer(MutableRoaringBitmap.bitmapOfRange(0, rowCount));
    }

    /**
     * Adds the bitmaps of the standard members of the tuple (those of hierarchies indexing the
     * page).
     */
    public void addForCj(IFactsBitmapAndTor andTor, S_FactTupleDef tuple) {
        tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
            // Other member types add nothing, so they do not restrict the rows.
            if (memberType.isStandard()) {
                andTor.add(getForRead(hierarchyIndex, memberIndex));
            }
        });
    }

    /**
     * Adds the rows of the tuple (e.g. to the global filter of a crossjoin).
     */
    public void addForCj(IFactsBitmapOrTor orTor, S_FactTupleDef tuple) {
        orTor.add(getRows(tuple));
    }

    /**
     * The rows of the tuple: all the rows, restricted by each member of an indexing hierarchy.
     */
    public OlapFactsBitmap getRows(S_FactTupleDef tuple) {
        IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
        // Starting from all rows, a tuple with no indexing member yields every row of the page.
        andTor.add(getAllBitmap());
        addForCj(andTor, tuple);
        return andTor.facts_asBitmap();
    }

    private File getFile(OlapEngineBackupConfiguration setup, File topDir) {
        // One file per group and partition index: prefix "b_", group Sales and partition 2 give
        // b_Sales.2.facts.
        return new File(topDir, setup.filePrefix() + measureGroupDef.getName() + "." + ref.partitionIndex() + ".facts");
    }

    /**
     * Writes the rows, the member bitmaps and the values of the page.
     */
    public void save(N_BackupContext context, OlapEngineBackupConfiguration setup, File topDir) throws IOException {
        // Layout: the row count; then, per hierarchy slot, (member index, bitmap) pairs closed by
        // -1; then each column. restore reads in this exact order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFile(setup, topDir))))) {
            out.writeInt(rowCount);
            for (MutableRoaringBitmap[] members : bitmaps) {
                if (members != null) {
                    for (int memberIndex = 0; memberIndex < members.length; memberIndex++) {
                        if (members[memberIndex] != null) {
                            out.writeInt(memberIndex);
                            members[memberIndex].serialize(out);
                        }
                    }
                }
                // Closes every slot, unindexed ones too, so restore can walk the same slots.
                out.writeInt(-1);
            }
            for (OlapScalarEntityFactColumn column : columns) {
                column.write(out);
            }
        }
        // Reported after the stream is closed, once the whole file is written.
        context.onFileWritten();
    }

    /**
     * Reads back what save wrote.
     */
    public void restore(N_RestoreContext context, OlapEngineBackupConfiguration setup, File topDir) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(getFile(setup, topDir))))) {
            rowCount = in.readInt();
            for (MutableRoaringBitmap[] members : bitmaps) {
                if (members != null) {
                    // Drops the current bitmaps so members absent from the file read as empty.
                    Arrays.fill(members, null);
                }
                // Needs the slot layout that was saved: each member index must fit the member
                // array of the same slot.
                for (int memberIndex = in.readInt(); memberIndex != -1; memberIndex = in.readInt()) {
                    MutableRoaringBitmap bitmap = new MutableRoaringBitmap();
                    bitmap.deserialize(in);
                    members[memberIndex] = bitmap;
                }
            }
            for (OlapScalarEntityFactColumn column : columns) {
                column.read(in);
            }
        }
        context.onFileRead();
    }

    @Override
    public String toString() {
        return getNameForStats();
    }
}
