package rallemex.iccube.olap.eval.select.context;

import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.Nullable;

/**
 * Settings and hooks a fast crossjoin reads and drives; the NeCj values come from the statement
 * context in OlapFastCrossjoinContext.
 */
public interface IOlapFastCrossjoinContext {

	int getNeCjThreadCount();

	int getNeCjMaxBatchCount();

	int getNeCjBatchSize();

	int getNeCjMaxPrefetchedTuples();

	int getNeCjMaxPrefetchedQueueSize();

	void setReducerMTPool(@Nullable ExecutorService pool);

	void registerHousekeeper(final MdxHousekeeper housekeeper);

	void setStopCalculating();
}
