/*
 * Stateful non-empty checker for fast crossjoins that keeps an array of bitmaps. The leading slots
 * hold the constant intersection of filter members and global bitmap; the trailing slots hold the
 * current tuple's member bitmaps. The constructor folds the constant bitmaps into at most one
 * slot, and addAndClear overwrites the tuple slots for a tuple index. isNoEmpty then ANDs every
 * non-null slot while running the measure callback. A standard filter member with an empty bitmap
 * marks the instance as zero for good.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.utils.CdMutableBoolean;
import rallemex.common.utils.CdMutableInt;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.BitmapFastAggregation;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferFastAggregation;

public class N_FastCrossjoinAndTorTupleRoaring implements N_IFastNoEmpty {
    /**
     * Maps a tuple index to its definition; it is looked up on each addAndClear.
     */
    private final Function<Integer, S_FactTupleDef> tupleDefs;
    private List<OlapScalarEntityFactColumn> measureColumns;
    /**
     * Constant slots [0, startTuplePos) come first, then tupleSize tuple slots. The array is null
     * when isZero is true.
     */
    private final OlapFactsBitmap[] arr;
    /**
     * Index of the first tuple slot. After folding this is 0 or 1.
     */
    private final int startTuplePos;
    private final boolean hasOneBitmap; // hasOneBitmap and addAndClearCalled = false => isNoEmpty = true
    private boolean isZero = false;
    private boolean addAndClearCalled = false;
    /**
     * Set when the current tuple has a zero member bitmap, and reset at the start of each
     * addAndClear.
     */
    private boolean addAndClearIsZero = false;

    N_FastCrossjoinAndTorTupleRoaring(Function<Integer, S_FactTupleDef> tupleDefs, N_FactPage factPage,
                                      List<OlapScalarEntityFactColumn> measureColumns,
                                      OlapFactsBitmap globalBitmap, @Nullable N_FastCj_Cache cjCache,
                                      int tupleSize) {
        this.tupleDefs = tupleDefs;
        this.measureColumns = measureColumns;

        CdMutableBoolean hasBitmaps = new CdMutableBoolean(false);
        List<OlapFactsBitmap> list = new ArrayList<>();
        if (cjCache != null) {
            cjCache.getFilterMembers().forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                if (memberType.isStandard()) {
                    OlapFactsBitmap bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
                    if (bitmap != null) {
                        if (bitmap.isEmpty()) {
                            isZero = true;
                        } else {
                            list.add(bitmap);
                        }
                    }
                }
                hasBitmaps.value = true;
            });
        }

        // On a zero filter arr stays null. Every method tests isZero before touching arr, so arr
        // is never read in that state.
        if (isZero) {
            arr = null;
            hasOneBitmap = false;
            startTuplePos = 0;
            return;
        }

        // A one global bitmap is not stored, since it restricts nothing.
        if (globalBitmap.isOne()) {
            hasOneBitmap = true;
        } else {
            hasOneBitmap = false;
            list.add(globalBitmap);
        }

        arr = new OlapFactsBitmap[list.size() + tupleSize];
        // Example: two filter bitmaps plus a non-one global bitmap give a list of 3.
        // BitmapFastAggregation.and folds them into one, so startTuplePos is 1 and arr has 1 +
        // tupleSize slots. A single bitmap is kept unfolded.
        if (list.size() > 1) {
            ImmutableRoaringBitmap[] fixedBitmaps = new ImmutableRoaringBitmap[list.size()];
            for (int ii = 0; ii < list.size(); ii++) {
                fixedBitmaps[ii] = ((OlapFactsBitmapRoaringBuffer) list.get(ii)).asRoaring();
            }
            MutableRoaringBitmap constant = BitmapFastAggregation.and(fixedBitmaps);
            list.clear();
            list.add(new OlapFactsBitmapRoaringBuffer(constant));
        }

        for (int ii = 0; ii < list.size(); ii++) {
            arr[ii] = list.get(ii);
        }
        startTuplePos = list.size();
    }

    private N_FastCrossjoinAndTorTupleRoaring(N_FastCrossjoinAndTorTupleRoaring other) {
        this.tupleDefs = other.tupleDefs;
        this.measureColumns = other.measureColumns;
        // The array is copied so that each clone fills its tuple slots independently; the bitmaps
        // themselves are shared.
        this.arr = other.arr != null ? other.arr.clone() : null;
        this.startTuplePos = other.startTuplePos;
        this.hasOneBitmap = other.hasOneBitmap;
        this.isZero = other.isZero;
        this.addAndClearCalled = other.addAndClearCalled;
        this.addAndClearIsZero = other.addAndClearIsZero;
    }

    @Override
    public N_IFastNoEmpty clone() {
        return new N_FastCrossjoinAndTorTupleRoaring(this);
    }

    @Override
    public boolean isEmpty() {
        return !isNoEmpty();
    }

    @Override
    public boolean isNoEmpty() {
        if (isZero || addAndClearIsZero) return false;
        // Before any tuple is loaded and with no constant bitmap, nothing narrows the rows, so the
        // answer is true.
        if (addAndClearCalled == false && hasOneBitmap) return true;

        // applyAnd answers true when the callback went through every row (no fact), so it is
        // inverted as in the factory checkers.
        OlapBitmapCallback noEmptyCallBack = measureColumns.isEmpty() ? OlapAbstractAndtor.NoEmptyCallBack.INSTANCE : new IBaseFastNoEmpty.NoEmptyCallBackWithMeasures(measureColumns);
        List<ImmutableRoaringBitmap> bitmaps = new ArrayList<>(arr.length);
        // Null slots are skipped. These are tuple slots not yet filled, or slots left null by a
        // zero member.
        for (int ii = 0; ii < arr.length; ii++) {
            OlapFactsBitmapRoaringBuffer roaring = (OlapFactsBitmapRoaringBuffer) arr[ii];
            if (roaring != null) bitmaps.add(roaring.asRoaring());
        }
        return !RoaringBufferFastAggregation.applyAnd(bitmaps.toArray(new ImmutableRoaringBitmap[0]), noEmptyCallBack);
    }

    @Override
    public void addAndClear(N_FactPage factPage, int tupleIdx) {
        if (isZero) return;
        this.addAndClearIsZero = false;
        // Writing starts just after the constant slots. A tuple with more than tupleSize members
        // would run past the end of arr.
        CdMutableInt pos = new CdMutableInt(startTuplePos);


        S_FactTupleDef sFactTupleDef = tupleDefs.apply(tupleIdx);
        sFactTupleDef.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
            // The slot is cleared first so that a zero member leaves null rather than the previous
            // tuple's bitmap.
            arr[pos.value] = null;
            boolean added = false;
            if (memberType.isStandard()) {
                OlapFactsBitmap bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
                if (bitmap != null) {
                    if (bitmap.isZero()) {
                        addAndClearIsZero = true;
                    } else {
                        arr[pos.value] = bitmap;
                    }
                    added = true;
                }
            }
            // A non-standard member, or one with no bitmap, falls back to the page's
            // getAllBitmap().
            if (!added) {
                arr[pos.value] = factPage.getAllBitmap();
            }
            pos.value++;
        });
        addAndClearCalled = true;
    }
}
