package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

/**
 * One tuple list of a crossjoin; its members go into the crossjoin combination from position
 * currenTuplePos on.
 */
public abstract class CjFastListBaseIterator {

  /**
   * Kept without copying, and shared with copies made by newCopy().
   */
  protected final List<OlapTuple> tuples;
  /**
   * Where this list's members start in the combination arrays, counted over all earlier lists.
   */
  final int currenTuplePos;
  private final int tupleNumberOfMembers;

  protected CjFastListBaseIterator(List<OlapTuple> tuples, int currenTuplePos) {
    this.tuples = tuples;
    this.currenTuplePos = currenTuplePos;
    // An empty list counts zero members. Otherwise every tuple is assumed to have as many members
    // as the first.
    this.tupleNumberOfMembers = tuples.isEmpty() ? 0 : tuples.getFirst().getMemberCount();
  }

  /**
   * The tuple of a one-tuple list.
   */
  public OlapTuple getOneTuple() {
    // Meaningful only for a one-tuple list. On an empty list getFirst() throws
    // NoSuchElementException.
    return tuples.getFirst();
  }

  public int getTuplesCount() {
    return tuples.size();
  }

  public int getTupleNumberOfMembers() {
    return tupleNumberOfMembers;
  }

  /**
   * Moves to the next tuple kept and writes its members into both arrays.
   *
   * @return false when no tuple is left (until reset)
   */
  public abstract boolean next(OlapMember[] combination, OlapMember[] combination4NonEmpty);

  /**
   * Starts the iteration again; with reduceAgain, the reduction made for the members the other
   * lists fixed is dropped and made again on the next call to next().
   */
  public abstract void reset(boolean reduceAgain);

  /**
   * A copy over the same tuples and reducers, not linked to a next list, with its own iteration.
   */
  public abstract CjFastListBaseIterator newCopy();

  /**
   * Takes the reduction in force in other (the copied iterator); iterators are the copies of the
   * crossjoin this copy belongs to.
   */
  public abstract void cloneReducers(CjFastListBaseIterator other, List<CjFastListBaseIterator> iterators);

  /**
   * The list after this one in the crossjoin: its reduction depends on the tuple of this one.
   */
  public abstract void setNext(CjFastListIterator next);

  /**
   * Limits the iteration to the tuple at this position.
   */
  public abstract void setIterateOnly(int itemNumber);

  public abstract boolean hasItemAtPosition(int itemNumber);

  public abstract double getStatsCountEmpty();

  public abstract double getStatsCountEmptyFunctionCall();

}
