/*
 * Declares the three operations a bitmap guts container offers: stats over a row range,
 * duplicateOnHollow and compact.
 */
package rallemex.iccube.olap.index.bitmap.guts;

import rallemex.iccube.cluster.node.facts.N_FactPageLevelStats;

public interface IOlapBitmapGutsContainer {

  void getGutsForStats(N_FactPageLevelStats stats, int baseOffset, int numRows);

  void duplicateOnHollow(int libIndex, int toCopy, int start, int end);

  void compact();
}
