package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdPair;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

/**
 * Narrows the reducers of a tuple list of the crossjoin to the tuples that are non-empty together
 * with the filter members (the members the other lists fix). OlapFastCrossjoinContext's
 * fastcrossjoin_reduce has this form.
 */
@FunctionalInterface
public interface ICjTupleListReduce {

  /**
   * @param tupleListindex the index of the list in the crossjoin (the cluster's set index)
   * @param tuplesReducer  the reducers of the lists from tupleListindex on, one each
   * @return the reducers narrowed, in the same order, and the number of non-empty checks run for
   * them (0 when none was)
   */
  CdPair<List<CjTupleListReducer>, Integer> reduce(int tupleListindex,
      List<CjTupleListReducer> tuplesReducer,
      OlapTuple filterMembers);

}
