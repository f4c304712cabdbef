package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The tuples of a fast crossjoin, one at a time: reset() first, then next() until it returns null.
 */
public interface CjFastActualBaseIterator {

  void reset();

  boolean isEmpty();

  /**
   * Null marks the end. reset() must run before the first call.
   */
  @Nullable
  OlapTuple next();

  /**
   * Logs the statistics of the iteration once it is done.
   */
  void doneForLog();

  void logInfo(Logger logger, String infoSize);

}
