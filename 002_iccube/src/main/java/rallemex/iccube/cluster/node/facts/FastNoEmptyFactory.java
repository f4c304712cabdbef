/*
 * Builds checkers that tell whether any facts remain for a member or a crossjoin tuple once it is
 * intersected with a global bitmap and, if given, a list of measure columns. createFastNoEmpty
 * returns stateless IFastNoEmpty checkers that are queried by hierarchy/member index or by bitmap.
 * createForFastCrossjoin returns stateful N_IFastNoEmpty checkers: addAndClear loads one tuple,
 * and isNoEmpty then answers for that tuple. Bitmaps that hold for every tuple are intersected
 * once up front, so each tuple check only ANDs its own bitmap against them. Callback results are
 * negated throughout because a true result means the scan found no fact.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOne;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferZero;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.RoaringBufferFastAggregation;

public abstract class FastNoEmptyFactory {
    public static IFastNoEmpty createFastNoEmpty(N_FactPage factPage, List<OlapScalarEntityFactColumn> columnsWithNulls, OlapFactsBitmap globalBitmap) {
        // A zero or empty global bitmap leaves no rows, so every check goes to the shared Zero
        // singleton, which always answers false.
        if (globalBitmap.isZero() || globalBitmap.isEmpty()) return Zero.INSTANCE;

        OlapBitmapCallback noEmptyCallBack = getNoEmptyCallBack(columnsWithNulls);
        // A one global bitmap places no restriction, so member bitmaps are tested on their own
        // with no AND.
        if (globalBitmap.isOne()) {
            // Without measure columns, the page's own per-member emptiness answer is enough and no
            // callback is run.
            if (columnsWithNulls.isEmpty()) {
                return new IFastNoEmpty() {
                    @Override
                    public boolean isNoEmpty(int hierIndex, int memberIndex) {
                        return factPage.isNoEmpty(hierIndex, memberIndex);
                    }

                    @Override
                    public boolean isNoEmpty(OlapFactsBitmap bitmap) {
                        // A null bitmap is treated as unrestricted, so the answer is true; the two
                        // checkers below handle null the same way.
                        if (bitmap == null) return true;
                        return bitmap.isNoEmpty();
                    }
                };
            }
            return new IFastNoEmpty() {
                @Override
                public boolean isNoEmpty(int hierIndex, int memberIndex) {
                    OlapFactsBitmap roaringBitmap = factPage.getForRead(hierIndex, memberIndex);
                    // A member with no bitmap or an empty bitmap has no facts. Otherwise the
                    // callback scan is negated, since a true result means it found nothing.
                    if (roaringBitmap == null || roaringBitmap.isEmpty()) return false;
                    return !roaringBitmap.apply(noEmptyCallBack);
                }

                @Override
                public boolean isNoEmpty(OlapFactsBitmap bitmap) {
                    if (bitmap == null) return true;
                    return !bitmap.apply(noEmptyCallBack);
                }
            };
        }

        // Past the zero, empty and one cases, the global bitmap must be a roaring buffer, or this
        // cast throws.
        OlapFactsBitmapRoaringBuffer globalBitmapAsRoaring = (OlapFactsBitmapRoaringBuffer) globalBitmap;
        // Built once from the global bitmap, so each check only ANDs the member's bitmap against
        // it while the callback runs.
        RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndTor = new RoaringBufferFastAggregation.QuickForCjNonEmpty(globalBitmapAsRoaring.asRoaring());
        return new IFastNoEmpty() {
            @Override
            public boolean isNoEmpty(int hierIndex, int memberIndex) {
                OlapFactsBitmap roaringBitmap = factPage.getForRead(hierIndex, memberIndex);
                if (roaringBitmap == null || roaringBitmap.isEmpty()) return false;
                // Member bitmaps must also be roaring buffers for this cast to succeed.
                return !fastAndTor.applyAnd(((OlapFactsBitmapRoaringBuffer) roaringBitmap).asRoaring(), noEmptyCallBack);
            }

            @Override
            public boolean isNoEmpty(OlapFactsBitmap bitmap) {
                if (bitmap == null) return true;
                if (bitmap.isEmpty()) return false;
                return !fastAndTor.applyAnd(((OlapFactsBitmapRoaringBuffer) bitmap).asRoaring(), noEmptyCallBack);
            }
        };
    }

    public static N_IFastNoEmpty createForFastCrossjoin(N_FactPage factPage, OlapFactsBitmap globalBitmap, List<OlapScalarEntityFactColumn> columnsWithNulls, S_FactTuplesDef tuples,
                                                        N_FastCrossjoinContext.BitmapCache bitmapCache, @Nullable N_FastCj_Cache cjCache) {
        // Collects the bitmaps that hold for every tuple: the standard filter members from
        // cjCache, plus the global bitmap unless it is one.
        List<OlapFactsBitmapRoaringBuffer> constantBitmaps = new ArrayList<>();
        // A MutableBoolean is used because the lambda cannot assign a local variable.
        MutableBoolean isZero = new MutableBoolean(false);
        if (cjCache != null) {
            cjCache.getFilterMembers().forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                if (memberType.isStandard()) {
                    OlapFactsBitmap memberBitmap = factPage.getForRead(hierarchyIndex, memberIndex);
                    // A null member bitmap imposes no restriction and is skipped, and non-standard
                    // members add nothing. An empty bitmap makes every tuple empty.
                    if (memberBitmap != null) {
                        if (memberBitmap.isEmpty()) {
                            isZero.setTrue();
                        } else {
                            constantBitmaps.add((OlapFactsBitmapRoaringBuffer) memberBitmap);
                        }
                    }
                }
            });
        }

        if (isZero.booleanValue()) {
            return N_Zero.INSTANCE;
        }

        if (!globalBitmap.isOne()) {
            constantBitmaps.add((OlapFactsBitmapRoaringBuffer) globalBitmap);
        }
        OlapFactsBitmapRoaringBuffer constantBitmap = null;
        // Example: filter bitmaps {1,2,3} and {2,3,4} with global {3,4,5} AND to {3}, which
        // becomes constantBitmap. With global {5} the AND is empty and N_Zero is returned.
        if (!constantBitmaps.isEmpty()) {
            IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
            constantBitmaps.forEach(andTor::add);
            OlapFactsBitmapRoaringBuffer bitmap = (OlapFactsBitmapRoaringBuffer) andTor.facts_asBitmap();
            if (bitmap.isEmpty()) {
                return N_Zero.INSTANCE;
            }
            constantBitmap = bitmap;
        }

        OlapBitmapCallback noEmptyCallBack = getNoEmptyCallBack(columnsWithNulls);
        // The implementation is chosen by what is left to test. With no constant bitmap and no
        // measure columns, per-member page checks are enough. With no constant bitmap but some
        // measure columns, the tuple bitmap is scanned alone. Otherwise the tuple bitmap is ANDed
        // with the constant one.
        if (constantBitmap == null) {
            if (columnsWithNulls.isEmpty()) {
                return new N_NoGlobalBitmapNoColumns(tuples);
            }
            return new N_NoGlobalBitmap(bitmapCache, noEmptyCallBack);
        }

        RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndtor = new RoaringBufferFastAggregation.QuickForCjNonEmpty(constantBitmap.asRoaring());
        return new N_FastNoEmpty(bitmapCache, fastAndtor, constantBitmap, noEmptyCallBack);
    }

    /**
     * A null bitmap maps to the One instance, meaning no restriction, and a zero bitmap maps to
     * the Zero instance. Any other bitmap must already be a roaring buffer.
     */
    private static OlapFactsBitmapRoaringBuffer toRoaringBitmap(@Nullable OlapFactsBitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.isZero()) return OlapFactsBitmapRoaringBufferZero.INSTANCE;
            return (OlapFactsBitmapRoaringBuffer) bitmap;
        }
        return OlapFactsBitmapRoaringBufferOne.INSTANCE;
    }

    /**
     * Without measure columns, the shared NoEmptyCallBack singleton is reused; otherwise a new
     * callback is built over the columns.
     */
    private static OlapBitmapCallback getNoEmptyCallBack(List<OlapScalarEntityFactColumn> columnsWithNulls) {
        return columnsWithNulls.isEmpty() ? OlapAbstractAndtor.NoEmptyCallBack.INSTANCE : new IBaseFastNoEmpty.NoEmptyCallBackWithMeasures(columnsWithNulls);
    }

    /**
     * Crossjoin checker for the case where no tuple can have facts. It keeps no state, so
     * addAndClear does nothing and clone returns the singleton. isAlwaysZero comes from the
     * interface default and is true.
     */
    static class N_Zero implements N_IFastNoEmpty {
        final static N_Zero INSTANCE = new N_Zero();

        @Override
        public boolean isNoEmpty() {
            return false;
        }

        @Override
        public void addAndClear(N_FactPage factPage, int tupleIdx) {

        }

        @Override
        public N_IFastNoEmpty clone() {
            return INSTANCE;
        }
    }

    /**
     * Member checker for a zero or empty global bitmap: every query is false, and isAlwaysZero
     * lets callers skip checks entirely.
     */
    static class Zero implements IFastNoEmpty {
        final static Zero INSTANCE = new Zero();

        @Override
        public boolean isNoEmpty(int hierIndex, int memberIndex) {
            return false;
        }

        @Override
        public boolean isNoEmpty(@Nullable OlapFactsBitmap bitmap) {
            return false;
        }

        @Override
        public boolean isAlwaysZero() {
            return true;
        }
    }

    /**
     * Base for checkers that keep the current tuple's bitmap in roaringBitmap. addAndClear sets
     * that field and subclasses read it in isNoEmpty, so addAndClear must be called first or
     * isNoEmpty will dereference null.
     */
    abstract static class N_IFastMemberNoEmpty implements N_IFastNoEmpty {
        final N_FastCrossjoinContext.BitmapCache cache;
        protected OlapFactsBitmapRoaringBuffer roaringBitmap;

        N_IFastMemberNoEmpty(N_FastCrossjoinContext.BitmapCache cache) {
            this.cache = cache;
        }

        @Override
        public boolean isAlwaysZero() {
            return false;
        }

        @Override
        public void addAndClear(N_FactPage factPage, int tupleIdx) {
            // computeIfAbsent keyed by tupleIdx resolves a tuple's bitmaps only on the first
            // request and shares them through the cache. The returned value is stored in the field
            // on both a hit and a miss.
            roaringBitmap = cache.computeIfAbsent(tupleIdx, sFactTupleDef -> {
                sFactTupleDef.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                    if (memberType.isStandard()) {
                        OlapFactsBitmap bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
                        roaringBitmap = toRoaringBitmap(bitmap);
                    } else {
                        // Non-standard members map to the One bitmap, so they do not narrow the
                        // tuple.
                        roaringBitmap = OlapFactsBitmapRoaringBufferOne.INSTANCE;
                    }
                });
                return roaringBitmap;
            });
        }

        @Override
        public abstract N_IFastNoEmpty clone();
    }

    /**
     * Used when there is no constant bitmap and no measure columns. It answers from
     * factPage.isNoEmpty per member and never combines bitmaps.
     */
    static class N_NoGlobalBitmapNoColumns implements N_IFastNoEmpty {
        private final static OlapFactsBitmapRoaringBuffer empty = new OlapFactsBitmapRoaringBuffer(null);
        private final static OlapFactsBitmapRoaringBuffer no_empty = new OlapFactsBitmapRoaringBuffer(null);

        private final S_FactTuplesDef tuples;
        private boolean isNoEmpty;

        N_NoGlobalBitmapNoColumns(S_FactTuplesDef tuples) {
            this.tuples = tuples;
        }

        @Override
        public boolean isAlwaysZero() {
            return false;
        }

        @Override
        public void addAndClear(N_FactPage factPage, int tupleIdx) {
            S_FactTupleDef tuple = tuples.get(tupleIdx);
            MutableBoolean noEmpty = new MutableBoolean();
            tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
                if (memberType.isStandard()) {
                    noEmpty.setValue(factPage.isNoEmpty(hierarchyIndex, memberIndex));
                } else {
                    // A non-standard member counts as non-empty.
                    noEmpty.setTrue();
                }
            });
            this.isNoEmpty = noEmpty.booleanValue();
        }

        @Override
        public boolean isNoEmpty() {
            return isNoEmpty;
        }

        @Override
        public N_IFastNoEmpty clone() {
            // A clone shares the tuple definitions but starts with isNoEmpty false until
            // addAndClear runs on it.
            return new N_NoGlobalBitmapNoColumns(tuples);
        }
    }

    /**
     * Used when there is no constant bitmap but there are measure columns. The tuple's bitmap is
     * scanned alone with the callback.
     */
    static class N_NoGlobalBitmap extends N_IFastMemberNoEmpty {
        private final OlapBitmapCallback noEmptyCallBack;

        N_NoGlobalBitmap(N_FastCrossjoinContext.BitmapCache cache, OlapBitmapCallback noEmptyCallBack) {
            super(cache);
            this.noEmptyCallBack = noEmptyCallBack;
        }

        @Override
        public boolean isNoEmpty() {
            if (roaringBitmap.isEmpty()) return false;
            return !roaringBitmap.apply(noEmptyCallBack);
        }

        @Override
        public N_IFastNoEmpty clone() {
            // A clone shares the cache and the callback but has no tuple loaded yet.
            return new N_NoGlobalBitmap(cache, noEmptyCallBack);
        }
    }

    /**
     * Used when a non-empty constant bitmap exists. Each tuple bitmap is tested against it with
     * the callback.
     */
    static class N_FastNoEmpty extends N_IFastMemberNoEmpty {
        private final OlapBitmapCallback noEmptyCallBack;
        /**
         * Holds the combined constant bitmap from the factory (the filter members ANDed with the
         * global bitmap), not necessarily the raw global bitmap.
         */
        private final OlapFactsBitmapRoaringBuffer globalBitmap;
        private final RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndtor;

        N_FastNoEmpty(N_FastCrossjoinContext.BitmapCache cache, RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndtor, OlapFactsBitmapRoaringBuffer globalBitmap, OlapBitmapCallback noEmptyCallBack) {
            super(cache);
            this.fastAndtor = fastAndtor;
            this.globalBitmap = globalBitmap;
            this.noEmptyCallBack = noEmptyCallBack;
        }

        @Override
        public boolean isNoEmpty() {
            boolean ret;
            // A One tuple bitmap adds no restriction, so the callback runs on the constant bitmap
            // alone. Otherwise the tuple bitmap is ANDed with the constant one through fastAndtor.
            if (roaringBitmap.isOne()) {
                ret = globalBitmap.apply(noEmptyCallBack);
            } else {
                ret = fastAndtor.applyAnd(roaringBitmap.asRoaring(), noEmptyCallBack);
            }
            return !ret;
        }

        @Override
        public N_IFastNoEmpty clone() {
            return new N_FastNoEmpty(cache, fastAndtor, globalBitmap, noEmptyCallBack);
        }
    }
}
