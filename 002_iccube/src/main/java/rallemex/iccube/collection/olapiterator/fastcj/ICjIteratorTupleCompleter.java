package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.member.OlapMember;

/**
 * Completes the members of a crossjoin combination in place before its tuple is built.
 */
public interface ICjIteratorTupleCompleter {

  /**
   * @return false when the combination is to be dropped
   */
  boolean complete(OlapMember[] members);

}
