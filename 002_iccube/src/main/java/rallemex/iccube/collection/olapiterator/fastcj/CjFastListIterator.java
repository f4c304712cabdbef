package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdPair;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Iterates the tuples of one list of the crossjoin that its reducer keeps (a bitmap of the tuple
 * positions), in list order.
 * <p>
 * With a reduce function, the reducer is narrowed, before the first tuple, to the tuples that are
 * non-empty with the members fixed in the combination: those of the lists before this one and of
 * the one-tuple lists, i.e. every position but the ones of this list and of the lists linked after
 * it (setNext). Each move of the previous list asks for a new reduction.
 */
public class CjFastListIterator extends CjFastListBaseIterator {

  private final int tupleListIndex;
  private final CjTupleListReducer reducer;
  @Nullable
  private final ICjTupleListReduce reduce;
  @Nullable
  private CjFastListIterator next;
  private CjTupleListReducer reduced;
  private boolean mustReduce;
  private int iterateOnly = -1;
  @Nullable
  private CjBitmapHelper.Iterator positions;
  private double statsCountEmpty;
  private double statsCountEmptyFunctionCall;

  /**
   * @param tupleListIndex the index of the list in the crossjoin, as given to the reduce function
   * @param currenTuplePos the position of the first member of the list's tuples in the combination
   * @param reducer        the positions of the tuples kept; null for all of them
   * @param reduce         narrows the reducer to the members fixed by the other lists; null for none
   */
  public CjFastListIterator(int tupleListIndex,
      List<OlapTuple> tuples,
      int currenTuplePos,
      @Nullable CjTupleListReducer reducer,
      @Nullable ICjTupleListReduce reduce) {
    super(tuples, currenTuplePos);
    this.tupleListIndex = tupleListIndex;
    // A null reducer keeps every position, as a bitmap of all ones sized to the list, so the rest
    // of the code never checks for null.
    this.reducer = reducer != null ? reducer : CjBitmapHelper.createBitmapAllOnes(tuples.size());
    this.reduce = reduce;
    // Until a reduction runs, the full reducer is in force. Each reduction starts again from
    // reducer, not from the last reduced, so reductions never narrow one another.
    this.reduced = this.reducer;
    this.mustReduce = reduce != null;
  }

  @Override
  public boolean next(OlapMember[] combination, OlapMember[] combination4NonEmpty) {
    // This must run before a position is read, because it drops the iterator over the old reducer.
    // It reads the members the earlier lists have just put in combination4NonEmpty.
    if (mustReduce) {
      reduce(combination4NonEmpty);
    }
    int pos = nextPosition();
    if (pos == -1) {
      return false;
    }
    OlapTuple tuple = tuples.get(pos);
    tuple.addMembersInArray(combination, currenTuplePos);
    tuple.addMembersInArray(combination4NonEmpty, currenTuplePos);
    // The tuple just taken changes the members fixed for the next list, so that list must reduce
    // again before it yields its next tuple.
    if (next != null && next.reduce != null) {
      next.mustReduce = true;
    }
    return true;
  }

  private int nextPosition() {
    // With iterateOnly set, that one position is yielded at most once until a reset. The non-null
    // iterator only marks that it was yielded, and a position the reducer drops yields nothing.
    if (iterateOnly != -1) {
      if (positions != null || !reduced.contains(iterateOnly)) {
        return -1;
      }
      positions = reduced.getIterator();
      return iterateOnly;
    }
    if (positions == null) {
      positions = reduced.getIterator();
    }
    return positions.next();
  }

  private void reduce(OlapMember[] combination4NonEmpty) {
    mustReduce = false;
    // The iterator walks the previous reducer and would yield stale positions.
    positions = null;
    List<OlapMember> filter = new ArrayList<>();
    for (int pos = 0; pos < combination4NonEmpty.length; pos++) {
      if (!isOfThisOrLaterList(pos)) {
        filter.add(combination4NonEmpty[pos]);
      }
    }
    // No member is fixed outside this list and the later ones, so there is nothing to narrow by.
    if (filter.isEmpty()) {
      reduced = reducer;
      return;
    }
    OlapTuple filterMembers = OlapTupleFactory.instance(
        new OlapTupleDimensionality(filter.stream().map(OlapMember::getHierarchy).toList()),
        filter.toArray(OlapMember[]::new));
    // Only this list's reducer is passed, so the first reducer returned is its narrowed one.
    CdPair<List<CjTupleListReducer>, Integer> result = reduce.reduce(tupleListIndex, List.of(reducer), filterMembers);
    statsCountEmpty += 1.0d;
    statsCountEmptyFunctionCall += result.snd;
    reduced = result.fst.getFirst();
  }

  private boolean isOfThisOrLaterList(int pos) {
    for (CjFastListIterator iter = this; iter != null; iter = iter.next) {
      // A list covers the positions from currenTuplePos for as many positions as its tuples have
      // members. For example, from position 2 with 3 members it covers 2, 3 and 4.
      if (pos >= iter.currenTuplePos && pos < iter.currenTuplePos + iter.getTupleNumberOfMembers()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void reset(boolean reduceAgain) {
    positions = null;
    // Iterators without a reduce function never reduce, whatever reduceAgain says.
    if (reduceAgain && reduce != null) {
      mustReduce = true;
    }
  }

  @Override
  public CjFastListIterator newCopy() {
    // The copy starts with the full reducer, no next link and zero statistics. Only iterateOnly is
    // carried over.
    CjFastListIterator copy = new CjFastListIterator(tupleListIndex, tuples, currenTuplePos, reducer, reduce);
    copy.iterateOnly = iterateOnly;
    return copy;
  }

  /**
   * The reduction depends on the members of the combination alone, which the copy holds too, and
   * on the link to the next list, which the copy rebuilds: no other iterator is needed.
   */
  @Override
  public void cloneReducers(CjFastListBaseIterator other, List<CjFastListBaseIterator> iterators) {
    CjFastListIterator source = (CjFastListIterator) other;
    // The copy shares the source's reducer object rather than a copy of it.
    this.reduced = source.reduced;
    this.mustReduce = source.mustReduce;
  }

  @Override
  public void setNext(CjFastListIterator next) {
    this.next = next;
  }

  @Override
  public void setIterateOnly(int itemNumber) {
    this.iterateOnly = itemNumber;
    this.positions = null;
  }

  /**
   * True when the reducer in force keeps the tuple at this position.
   */
  @Override
  public boolean hasItemAtPosition(int itemNumber) {
    return reduced.contains(itemNumber);
  }

  /**
   * The number of reductions asked for.
   */
  @Override
  public double getStatsCountEmpty() {
    return statsCountEmpty;
  }

  /**
   * The number of non-empty checks the reductions ran.
   */
  @Override
  public double getStatsCountEmptyFunctionCall() {
    return statsCountEmptyFunctionCall;
  }

}
