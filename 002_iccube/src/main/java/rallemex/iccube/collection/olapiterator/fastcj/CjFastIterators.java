/*
 * Evaluates a NON EMPTY crossjoin eagerly into a list. The context first sets up one bitmap per
 * tuple list, and each list gets an iterator that reduces through the context. Lists of several
 * tuples are chained, while one-tuple lists are kept apart. The chosen iterator is reset, then
 * drained until next() returns null.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the iterators of a NON EMPTY crossjoin: a list iterator per tuple list, reduced on the
 * facts through the crossjoin context, serial or parallel as the statement's profile says.
 */
public final class CjFastIterators {

    private CjFastIterators() {
    }

    /**
     * The tuples of the crossjoin of the lists that have facts, the first list varying slowest.
     */
    public static List<OlapTuple> nonEmptyCrossjoin(OlapFastCrossjoinContext context, List<List<OlapTuple>> lists, OlapTupleDimensionality dimensionality) {
        List<OlapTuple> result = new ArrayList<>();
        // Any empty list makes the crossjoin empty, and returning here also keeps getFirst() below
        // from failing on an empty list.
        if (lists.stream().anyMatch(List::isEmpty)) {
            return result;
        }
        List<CjBitmap> bitmaps = context.fastcrossjoin_init(lists, dimensionality, context.getInternalTupleListCountCJ());
        List<CjFastListBaseIterator> iterated = new ArrayList<>();
        List<CjFastListBaseIterator> single = new ArrayList<>();
        int position = 0;
        CjFastListIterator previous = null;
        for (int idx = 0; idx < lists.size(); idx++) {
            List<OlapTuple> tuples = lists.get(idx);
            CjFastListIterator list = new CjFastListIterator(idx, tuples, position, bitmaps.get(idx), context::fastcrossjoin_reduce);
            // Each list's members take the positions after those of the lists before it; e.g.
            // lists of 2-member and 1-member tuples start at 0 and 2.
            position += tuples.getFirst().getMemberCount();
            if (tuples.size() == 1) {
                single.add(list);
            } else {
                if (previous != null) {
                    previous.setNext(list);
                }
                previous = list;
                iterated.add(list);
            }
        }
        CjFastActualBaseIterator iterator;
        // When every list holds one tuple there is nothing to chain, so the single-item iterator
        // combines them.
        if (iterated.isEmpty()) {
            iterator = new CjFastActualSingleItemIterator(single, dimensionality, List.of());
        } else {
            CjFastActualIterator serial = new CjFastActualIterator(iterated, single, dimensionality, List.of());
            iterator = context.isNeCjParallelActivated() ? new CjFastBatchedParallelIterator(context, serial, -1, true) : serial;
        }
        iterator.reset();
        for (OlapTuple tuple = iterator.next(); tuple != null; tuple = iterator.next()) {
            result.add(tuple);
        }
        return result;
    }
}
