/*
 * Walks the cross join of several tuple lists like an odometer: the last list iterator moves
 * fastest, and when it runs out an earlier one advances and the later ones start again. Each list
 * iterator writes its current tuple's members into the shared currCombination and
 * currCombination4NonEmpty arrays at its own offset, while single-tuple lists are written once, at
 * construction. Each combination is copied and passed through the completers before it becomes a
 * tuple, and rejected ones are skipped. reset() must be called before next(), and newCopy() gives
 * an independent iterator whose list iterators are relinked.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class CjFastActualIterator implements CjFastActualBaseIterator, ICjFastActualIterator {

  private final List<CjFastListBaseIterator> iterators;
  private final OlapMember[] currCombination;
  private final OlapMember[] currCombination4NonEmpty;
  private final OlapTupleDimensionality tupleDimensionality;
  private final List<ICjIteratorTupleCompleter> completers;
  private boolean isFinished;
  private boolean first;
  private CjFastListBaseIterator currentIterator;
  private double statsCountTotalComb;
  private double statsCountComb;

  /**
   * Slots in the combination arrays count the members of both lists, but only the multi-tuple
   * iterators enter the product in statsCountTotalComb; it is held as a double, so three lists of
   * 100000 tuples give 1e15 without int overflow.
   */
  CjFastActualIterator(List<CjFastListBaseIterator> iterators,
      List<CjFastListBaseIterator> oneIter,
      OlapTupleDimensionality tupleDimensionality,
      List<ICjIteratorTupleCompleter> completers) {
    this.iterators = iterators;
    this.tupleDimensionality =  tupleDimensionality;
    this.completers = completers;
    int numberOfMembers = 0;
    this.statsCountTotalComb = 1.0d;
    for(CjFastListBaseIterator iterator : iterators) {
      numberOfMembers += iterator.getTupleNumberOfMembers();
      this.statsCountTotalComb *= (double) iterator.getTuplesCount();
    }
    for(CjFastListBaseIterator iterator : oneIter) {
      numberOfMembers += iterator.getTupleNumberOfMembers();
    }
    this.currCombination = new OlapMember[numberOfMembers];
    this.currCombination4NonEmpty = new OlapMember[numberOfMembers];
    // The tuples of one-tuple lists never change, so their members are placed here once and stay
    // in both arrays for every combination.
    if(!oneIter.isEmpty()) {
      for(CjFastListBaseIterator iterator : oneIter) {
        OlapTuple theTuple = iterator.getOneTuple();
        theTuple
            .addMembersInArray(this.currCombination, iterator.currenTuplePos);
        theTuple
            .addMembersInArray(this.currCombination4NonEmpty, iterator.currenTuplePos);
      }
    }
    // first stays false and currentIterator stays null until reset(), which next() relies on.
    this.isFinished = false;
  }

  private CjFastActualIterator(CjFastActualIterator other) {
    this.tupleDimensionality = other.tupleDimensionality;
    this.statsCountTotalComb = other.statsCountTotalComb;
    this.completers = other.completers;
    this.currCombination = new OlapMember[other.currCombination.length];
    this.currCombination4NonEmpty = new OlapMember[other.currCombination.length];

    this.isFinished = false;

    // Each list iterator is copied, so advancing the copy leaves this iterator's positions alone.
    iterators = new ArrayList<>(other.iterators.size());
    other.iterators.forEach(iter -> iterators.add(iter.newCopy()));

    // Copying the arrays carries over the fixed members of the one-tuple lists, which are never
    // written again.
    System.arraycopy(other.currCombination, 0, this.currCombination, 0, this.currCombination.length);
    System.arraycopy(other.currCombination4NonEmpty, 0, this.currCombination4NonEmpty, 0, this.currCombination4NonEmpty.length);
    // Links each copy to the copy after it, matching the chain of the source.
    for (int i = 0; i < iterators.size() - 1; i++) {
      CjFastListBaseIterator first = iterators.get(i);
      CjFastListBaseIterator next = iterators.get(i + 1);
      first.setNext((CjFastListIterator) next);
    }
    // Runs after the links exist, so each copy's reducers are rebuilt against the new list rather
    // than the source's iterators.
    for (int i = 0; i < iterators.size(); i++) {
      CjFastListBaseIterator oIter = other.iterators.get(i);
      CjFastListBaseIterator iter = iterators.get(i);
      iter.cloneReducers(oIter, iterators);
    }
  }

  @Override
  public CjFastActualIterator newCopy() {
    return new CjFastActualIterator(this);
  }

  @Override
  public void reset() {
    iterators.forEach(cjFastListIterator -> cjFastListIterator.reset(false));
    // With no list iterators there is nothing to combine, so next() returns null at once.
    isFinished = iterators.isEmpty();
    first = true;
    // The last list iterator is the fastest-moving position of the odometer.
    currentIterator = isFinished ? null : iterators.getLast();
    statsCountComb = 0d;
  }

  @Override
  @Nullable
  public OlapTuple next() {
    while (true) {
      if(isFinished) {
        return null;
      }
      if(first) {
        first = false;
        //iterate over all iterators to init the first combination
        if(!advanceMiddleIterators(-1)) {
          isFinished = true;
          return null;
        }
      } else {
        //try to advance in the current main iterator
        if(!currentIterator.next(currCombination, currCombination4NonEmpty)) {
          //if there are no more elements in this iterator we reset it
          currentIterator.reset(false);
          //advance over the next iterators
          if(!advanceMiddleIterators(iterators.size()-1)) {
          // Every earlier iterator is exhausted too, so the whole cross join is done.
          isFinished = true;
          return null;
          }
        }
      }
      OlapTuple tuple = combinationToTuple();
      if (tuple == null) {
        // When a completer rejects the combination, the next one is tried.
        continue;
      }
      // Only accepted tuples are counted, so statsCountComb can be lower than the number of
      // combinations visited.
      statsCountComb += 1.0d;
      return tuple;
    }
  }

  @Override
  public void doneForLog() {
    logInfo(OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN, "?");
  }

  @Override
  public void logInfo(Logger logger, String infoSize) {
    logger.info("[fast-crossjoin] (actual) Combinations         : " + CdStringUtils.formatForLogs(getStatsCountComb()));
    logger.info("[fast-crossjoin] (actual) Total Members        : " + CdStringUtils.formatForLogs(getStatsCountTotalComb()) + infoSize);
    logger.info("[fast-crossjoin] (actual) Empty Function Calls : " + CdStringUtils
        .formatForLogs(getStatsCountEmptyFunctionCall()) );
    logger.info("[fast-crossjoin] (actual) Empty Calls          : " + CdStringUtils
        .formatForLogs(getStatsCountEmpty()) );
  }

  /**
   * Returns true once every position from current + 1 to the last holds a value. Example: with
   * lists A (a1, a2) and B (b1, b2), when B runs out after (a1, b2), the call with current 1 steps
   * A to a2 and restarts B at b1, giving (a2, b1); once A is also exhausted, current reaches 0 and
   * the call returns false.
   */
  private boolean advanceMiddleIterators(int current) {
    do {
      if(current != -1) {
        do {
          // Reaching 0 means iterator 0 has already been tried and reset, or that current started
          // there, so no earlier position can advance.
          if(current == 0) {
            return false;
          }
          current--;
          CjFastListBaseIterator iterator = iterators.get(current);
          if(iterator.next(currCombination, currCombination4NonEmpty)) {
            break;
          } else {
            iterator.reset(false);
          }
        } while (true);
      }
      CjFastListBaseIterator iterator;
      for (int p = current + 1; p < iterators.size(); p++) {
        iterator = iterators.get(p);
        // A later list can yield nothing for the current earlier choices; it is reset, and the
        // outer loop backs off from its position to advance an earlier one.
        if(!iterator.next(currCombination, currCombination4NonEmpty)) {
          iterator.reset(false);
          current = p;
          break;
        } else if(p == iterators.size() -1) {
          return true;
        }
      }
    } while (true);
  }

  @Nullable
  private OlapTuple combinationToTuple() {
    // Completers get a copy, so whatever they write never reaches currCombination, which later
    // advances keep building on.
    OlapMember[] members = new OlapMember[currCombination.length];
    System.arraycopy(currCombination, 0, members, 0, currCombination.length);
    for(ICjIteratorTupleCompleter completer : completers) {
      if(!completer.complete(members)) {
        return null;
      }
    }
    return OlapTupleFactory.instance(tupleDimensionality, members);
  }

  @Override
  public boolean isEmpty() {
    return iterators.isEmpty();
  }

  protected double getStatsCountTotalComb() {
    return statsCountTotalComb;
  }

  protected double getStatsCountComb() {
    return statsCountComb;
  }

  protected double getStatsCountEmpty(){
    // Sums the per-list counters at the time of the call.
    MutableDouble stats = new MutableDouble();
    iterators.forEach(t -> stats.add(t.getStatsCountEmpty()));
    return stats.doubleValue();
  }

  protected double getStatsCountEmptyFunctionCall(){
    MutableDouble stats = new MutableDouble();
    iterators.forEach(t -> stats.add(t.getStatsCountEmptyFunctionCall()));
    return stats.doubleValue();
  }

  @Override
  public int getNumberOfTuplesFirstIterator() {
    // Delegates to the first, slowest-moving list; with no list iterators, get(0) throws
    // IndexOutOfBoundsException.
    return iterators.get(0).getTuplesCount();
  }

  @Override
  public void setIterateOnly(int itemNumber) {
    iterators.get(0).setIterateOnly(itemNumber);
  }

  boolean hasFirstItemAtPosition(int itemNumber) {
    return iterators.getFirst().hasItemAtPosition(itemNumber);
  }

}
