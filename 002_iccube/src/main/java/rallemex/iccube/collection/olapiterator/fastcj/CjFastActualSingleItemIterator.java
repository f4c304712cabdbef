/*
 * Serves the cross join when every list holds exactly one tuple. The constructor builds that
 * single combination once, runs the completers on it and checks whether the tuple exists. next()
 * then hands out the tuple once per reset(), or nothing if it does not exist.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.util.OlapExistHelper;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class CjFastActualSingleItemIterator implements CjFastActualBaseIterator {

  private final OlapTuple theTuple;
  private final boolean isKO;
  /**
   * Starts false, so the first next() returns the tuple even without a reset().
   */
  private boolean isFinished;

  CjFastActualSingleItemIterator(List<CjFastListBaseIterator> oneIter, OlapTupleDimensionality tupleDimensionality,
      List<ICjIteratorTupleCompleter> completers) {
    int numberOfMembers = 0;
    for(CjFastListBaseIterator iterator : oneIter) {
      numberOfMembers += iterator.getTupleNumberOfMembers();
    }
    OlapMember[] currCombination= new OlapMember[numberOfMembers];
    for(CjFastListBaseIterator iterator : oneIter) {
      OlapTuple theTuple = iterator.getOneTuple();
      theTuple
          .addMembersInArray(currCombination, iterator.currenTuplePos);
    }
    // The booleans returned by complete are not checked, so the tuple is built from the array
    // whatever they return.
    completers.forEach(c -> c.complete(currCombination));
    this.theTuple = OlapTupleFactory.instance(tupleDimensionality, currCombination);
    // A tuple that does not exist makes next() return null on every call, while isEmpty() still
    // reports false.
    this.isKO = !OlapExistHelper.exists(this.theTuple);
  }

  @Override
  public void reset() {
    isFinished = false;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  @Nullable
  public OlapTuple next() {
    if(isFinished || isKO) {
      return null;
    }
    // Marks the tuple as handed out, so later calls return null until reset().
    isFinished = true;
    return theTuple;
  }

  @Override
  public void doneForLog() {
    logInfo(OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN, "?");
  }

  @Override
  public void logInfo(Logger logger, String infoSize) {
    //not useful here
  }
}
