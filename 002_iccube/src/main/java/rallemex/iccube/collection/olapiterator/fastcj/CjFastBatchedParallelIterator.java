/*
 * Produces the tuples of a fast crossjoin from an ICjFastActualIterator in batches of tuples made
 * on a ForkJoinPool, handing them back one at a time through next(). The work is split by the
 * index of the tuple in the first set: each IteratorQueue iterates its own copy of the iterator,
 * restricted with setIterateOnly to one first-set index, and fills a bounded queue of batches.
 * Queue 0 is created eagerly on the first next() call, and performFillQueue opens further queues
 * in increasing index order while staying under the prefetch budgets. The consumer drains the
 * queues in that FIFO order, so the output follows the order of the first set. In synchronous mode
 * a single queue iterates the shared iterator itself. closeSafely, reached on the limit, at the
 * end, on an error or through the context housekeeper, stops producers, the fill runner and the
 * pool.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.thread.CdSingleTaskRunner;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.IOlapFastCrossjoinContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The non-volatile fields currentBatch, combinationCount and batchIterator are only read or
 * written by next, doNext, doNextBatch and reset; producer tasks communicate with them only
 * through the blocking queues and the volatile flags.
 */
public final class CjFastBatchedParallelIterator implements CjFastActualBaseIterator {

    public static final Logger LOGGER = OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN;
    public static final int    TIMEOUT_MS = 5;    // 5 ms

    /**
     * Incremented once on each reset() that is allowed to run.
     */
    static final AtomicInteger TEST_RESET_COUNT = new AtomicInteger();

    /**
     * Cap on concurrent producing queues, indexed by the highest first-set index opened so far:
     * with index 3 at most 4 tasks run, and from index 7 on there is no cap except the one derived
     * from pool parallelism.
     */
    static final int[] PARALLELISM_LEVELS = new int[] { 1, 2, 2, 4, 4, 8, 8 };

    /**
     * When non-null, these replace the thread count and batch size read from the context.
     */
    @Nullable
    public static Integer TEST_N_THREADS = null;
    @Nullable
    public static Integer TEST_BATCH_SIZE = null;

    private final int maxPrefetchTuplesCount;
    private final int maxPrefetchQueueSize;
    private final int batchCount;
    private final int batchSize;

    private final ForkJoinPool pool;
    private final IOlapFastCrossjoinContext context;
    private final ICjFastActualIterator theOne;

    private final int itemLimit;
    private final boolean isSynchronous;

    /**
     * Batch the consumer is currently reading; null means the next batch must be fetched before
     * any tuple is returned.
     */
    CrossjoinFirstSetIterator.IteratorQueue.Batch currentBatch;
    private CrossjoinFirstSetIterator batchIterator;
    private int combinationCount = 0;
    private int statsFromIteration;
    /**
     * Once true it is never cleared, and closeSafely only acts the first time; reset refuses to
     * run after it.
     */
    private volatile boolean stopCalculating;

    public CjFastBatchedParallelIterator(IOlapFastCrossjoinContext context, ICjFastActualIterator theOne, int itemLimit, boolean parallel) {
        this.context = context;
        this.theOne = theOne;
        this.itemLimit = itemLimit;

        // determine pool size
        int threadCount = TEST_N_THREADS == null ? context.getNeCjThreadCount() : TEST_N_THREADS;
        pool = createPool(context, parallel, threadCount);
        this.batchCount = context.getNeCjMaxBatchCount();
        batchSize = TEST_BATCH_SIZE == null ? context.getNeCjBatchSize() : TEST_BATCH_SIZE;
        // Floors keep at least 10 queues and 1 tuple of prefetch budget, even if the context
        // returns zero or a negative value.
        maxPrefetchQueueSize = Math.max(10, context.getNeCjMaxPrefetchedQueueSize());
        maxPrefetchTuplesCount = Math.max(1, context.getNeCjMaxPrefetchedTuples());
        // Synchronous also covers a parallel request that ends with a one-thread pool, for example
        // a common pool whose parallelism is 1.
        isSynchronous = !parallel || pool.getParallelism() == 1;
        // and finally create the first set iterator
        batchIterator = new CrossjoinFirstSetIterator();
        // Lets the context stop producers and shut the pool even if the consumer never reaches the
        // end.
        this.context.registerHousekeeper(() -> {
            LOGGER.debug("[fast-crossjoin] parallel iterator housekeeping");
            closeSafely();
        });
        LOGGER.debug("[fast-crossjoin] create batch iterator for non-empty processing p=" + !isSynchronous + ", t=" + pool.getParallelism());
    }

    /**
     * threadCount -2 shares the common pool, -1 builds a pool with default parallelism, and any
     * other value gives at least 2 threads, so 0 or -5 both become 2. A non-parallel request or a
     * count of 1 gets a private one-thread pool, and the reducer pool is cleared.
     */
    private ForkJoinPool createPool(IOlapFastCrossjoinContext context, boolean parallel, int threadCount) {
        ForkJoinPool pool;
        if (parallel && threadCount != 1) {
            pool = switch (threadCount) {
                case -2 -> ForkJoinPool.commonPool();
                case -1 -> new ForkJoinPool();
                // otherwise create a pool
                default -> new ForkJoinPool(Math.max(2, threadCount)); // min is 2
            };
            context.setReducerMTPool(pool);
        } else {
            // always null : no multi thread
            context.setReducerMTPool(null);
            // Even synchronous mode produces batches on this pool thread, while the consumer waits
            // on the batch queue.
            pool = new ForkJoinPool(1);
        }
        return pool;
    }

    /**
     * Exceptions that arrive after stopping, such as the InterruptedException thrown when polling
     * is cut short, are expected and are not logged.
     */
    private void closeSafelyOnException(Throwable ex) {
        if (!stopCalculating) {
            LOGGER.error("[fast-crossjoin] parallel non-empty crossjoin unexpected exception", ex);
        }
        closeSafely();
    }

    /**
     * Idempotent. The volatile flag is set before anything else so that producer loops and
     * consumer polls can exit, and any failure during shutdown is swallowed.
     */
    public void closeSafely() {
        try {
            if (!stopCalculating) {
                stopCalculating = true;
                context.setStopCalculating();
                batchIterator.closeSafely();
                // The shared common pool is left running because other users rely on it.
                if (pool != ForkJoinPool.commonPool()) pool.shutdownNow();
            }
        } catch (Exception ignore) {}
    }

    public int getCombinationCount() {
        return combinationCount;
    }

    @Override
    public void reset() {
        // Reset is only allowed before the iterator was stopped by the limit, the end or an error.
        if (stopCalculating) throw new RuntimeException("can not reset a consumed CJFastIterator");
        TEST_RESET_COUNT.incrementAndGet();
        // The producers of the run before stop; the one of the queue being read may iterate
        // theOne itself, so it is awaited before theOne is reset.
        batchIterator.closeSafely();
        while (batchIterator.currentPrefetchQueue != null && batchIterator.currentPrefetchQueue.isActive()) {
            Thread.onSpinWait();
        }
        theOne.reset();
        combinationCount = 0;
        // A fresh first-set iterator with init false, so the next call to next() rebuilds queue 0
        // from the reset iterator.
        batchIterator = new CrossjoinFirstSetIterator();
        currentBatch = null;
        statsFromIteration = 0;
    }

    @Override
    public boolean isEmpty() {
        return theOne.isEmpty();
    }

    @Nullable
    @Override
    public OlapTuple next() {
        // itemLimit -1 means no limit; with itemLimit 100 the 101st call stops everything and
        // returns null.
        if (itemLimit != -1 && combinationCount >= itemLimit) {
            closeSafely();
            return null;
        }

        // The first call creates queue 0 and fetches its first batch; if no batch comes back,
        // completedBatchGeneration makes this and later calls return null.
        if (!batchIterator.init) {
            batchIterator.init();
            // get the first batch
            this.doNextBatch();
        }

        // end already dry / stop generation ?
        if (batchIterator.completedBatchGeneration) {
            return null;
        }

        OlapTuple next = doNext();
        if (next != null) combinationCount++;
        // Reaching the end closes the pool and producers at once, so later calls stay null through
        // stopCalculating.
        if (next == null) closeSafely();
        return next;
    }

    @Nullable
    public OlapTuple doNext() {
        // Empty batches, such as a final batch holding no tuple, are skipped by clearing
        // currentBatch and looping.
        while(batchIterator != null && !stopCalculating) {
            if (currentBatch == null && doNextBatch()) return null;
            // got tuple ?
            OlapTuple tuple = currentBatch.getNextTuple();
            if (tuple != null) return tuple;
            // got null !!! no more tuple in block
            currentBatch = null;
        }
        return null;
    }

    /**
     * Returns true when no batch will follow. That happens on normal exhaustion, and also when
     * polling is interrupted or the pool rejects a task; in those cases everything is closed
     * without an exception reaching the caller.
     */
    private boolean doNextBatch() {
        try {
            this.currentBatch = batchIterator.getNextBatch();
            if (this.currentBatch == null) {
                batchIterator.completedBatchGeneration = true;
                // no more tuple to iterate
                return true;
            }
        } catch (InterruptedException | RejectedExecutionException ex) {
            closeSafelyOnException(ex);
            // no more tuple to iterate
            return true;
        } catch (RuntimeException ex) {
            // A RuntimeException, including one rethrown from a failed batch, stops everything and
            // propagates to the caller of next().
            closeSafely();
            throw ex;
        }
        return false;
    }
    /**
     * In parallel mode each queue gets an independent, reset copy restricted to one first-set
     * tuple. In synchronous mode the single queue walks the shared iterator over all tuples.
     */
    private ICjFastActualIterator createForTupleIdx(int tupleIdx) {
        if (isSynchronous) return theOne;
        ICjFastActualIterator iter = theOne.newCopy();
        iter.setIterateOnly(tupleIdx);
        iter.reset();
        return iter;
    }

    @Override
    public void doneForLog() {
        logInfo(OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN, "?");
    }

    @Override
    public void logInfo(Logger logger, String infoSize) {
        logger.info("[fast-crossjoin] (parallel)          configuration : " + CdStringUtils.formatForLogs(pool.getParallelism()) + "/" + CdStringUtils.formatForLogs(batchSize));
        logger.info("[fast-crossjoin] (parallel)           combinations : " + CdStringUtils.formatForLogs(combinationCount));
        logger.info("[fast-crossjoin] (parallel)         from iteration : " + CdStringUtils.formatForLogs(statsFromIteration));
    }

    public ForkJoinPool getPoolForTest() {
        return pool;
    }

    /**
     * Iterator to produce the crossjoin result from the first tuple / set
     */
    public class CrossjoinFirstSetIterator {

        /**
         * Queues for first-set indexes above 0, appended in increasing index order; queue 0 never
         * enters it because init sets it straight as the current queue.
         */
        private final LinkedBlockingQueue<IteratorQueue> prefetchQueue = new LinkedBlockingQueue<>();
        private final CdSingleTaskRunner fillPrefetchQueueRunner = new CdSingleTaskRunner();
        public boolean completedBatchGeneration;
        public boolean init;

        /**
         * Queue being drained by the consumer; it is removed from prefetchQueue when taken, so
         * performFillQueue neither counts nor removes it.
         */
        private IteratorQueue currentPrefetchQueue;
        /**
         * Highest first-set index that has been given a queue; it only grows within one instance.
         */
        private volatile int firstOneTupleIdx = 0;
        private volatile int maxParallelQueueTasks;
        private boolean reachedEndQueue;
        /**
         * Lets producers blocked on a full batch queue give up after reset or close.
         */
        private volatile boolean closed;

        CrossjoinFirstSetIterator() {
        }

        void init() {
            if (!init) {
                init = true;
                // Eager, so its producer keeps going until the final batch instead of stopping
                // when its batch queue is full.
                currentPrefetchQueue = new IteratorQueue(0, true);
            }
        }

        /**
         * Marks producers as closed and shuts down the runner that fills the prefetch queue;
         * already submitted pool tasks are not waited on here.
         */
        public void closeSafely() {
            closed = true;
            fillPrefetchQueueRunner.shutdown();
        }

        @Nullable
        IteratorQueue.Batch getNextBatch() throws InterruptedException {
            if (currentPrefetchQueue == null) {
                if (reachedEndQueue) return null;
                // take the next one
                currentPrefetchQueue = getNextQueue();
                if (currentPrefetchQueue == null) return null;
            }
            // take the next batch from the current queue
            IteratorQueue.Batch nextBatch = currentPrefetchQueue.getNextBatch();
            if (nextBatch.isLast) {
                reachedEndQueue = currentPrefetchQueue.isLast;
                currentPrefetchQueue = null;
            }
            return nextBatch;
        }

        @Nullable
        private IteratorQueue getNextQueue() throws InterruptedException {
            //  queue completed and producing has been stopped : get another queue if we can or wait a bit more
            return getNextAndPrefetch(true);
        }

        @Nullable
        private IteratorQueue getNextAndPrefetch(boolean requestQueue) throws InterruptedException {
            // if reached the end OR on the same thread : exit non-empty
            if (stopCalculating || isSynchronous) return null;
            IteratorQueue iter = null;
            if (requestQueue) {
                iter = pollNextNotEmpty();
            }
            submitFillQueue();
            // not found !!! sleep and try again
            if (iter == null && requestQueue) {
                // Polls in 5 ms steps and asks for a refill on every timeout, so a queue that is
                // created later is still picked up; it only gives up on stop.
                while(!stopCalculating) {
                    // wait expired (5ms) ?
                    IteratorQueue q = prefetchQueue.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    if (q != null) return q;
                    // consume more queue if needed
                    submitFillQueue();
                }
                // no item found and stopCalculating : game over
                return null;
            }
            return iter;
        }

        /**
         * Discards queues that finished without producing any tuple, so the consumer never waits
         * on them.
         */
        private IteratorQueue pollNextNotEmpty() {
            // take the next not empty queue
            while(true) {
                IteratorQueue q = prefetchQueue.poll();
                if (q == null || stopCalculating) return null;
                if (!q.isEmptyAndCanBeRemovedFromQueue()) {
                    return q;
                }
            }
        }

        private void submitFillQueue() {
            fillPrefetchQueueRunner.submitSingleTask(this::performFillQueue);
        }

        /**
         * Cleans out empty queues, measures the prefetched tuples and active producers, and then
         * uses the remaining task budget to restart paused producers before opening queues for new
         * first-set indexes.
         */
        private void performFillQueue() {
            try {
                int firstTupleIdxSize = theOne.getNumberOfTuplesFirstIterator();
                // Once the cap has become unlimited it is not computed again.
                if (maxParallelQueueTasks != Integer.MAX_VALUE) {
                    maxParallelQueueTasks = firstOneTupleIdx < PARALLELISM_LEVELS.length ? PARALLELISM_LEVELS[firstOneTupleIdx] : Integer.MAX_VALUE;
                }
                int activeQueues = 0;
                int totalPrefetched = 0;
                int queueCount = 0;
                // remove empty and count running
                for (Iterator<IteratorQueue> it = prefetchQueue.iterator(); it.hasNext();) {
                    IteratorQueue q = it.next();
                    // ended and empty ? remove it !
                    if (q.isEmptyAndCanBeRemovedFromQueue()) {
                        it.remove();
                        continue;
                    }
                    queueCount++;
                    totalPrefetched += q.totalTuples.get();
                    if (q.isActive()) activeQueues++;
                }
                // space left ?
                if (totalPrefetched < maxPrefetchTuplesCount) {
                    // we should max have 2 tasks per (max) thread
                    // compute batches to produce
                    int taskBudget = Math.min(maxParallelQueueTasks, pool.getParallelism() * 2);
                    int newTasks = Math.max(0, taskBudget - activeQueues);
                    // submit already queued
                    for (IteratorQueue q : prefetchQueue) {
                        if (newTasks == 0) break;
                        // queue next batch on threads ?
                        if (q.tryProducingNextBatches()) {
                            newTasks--;
                        }
                    }
                    // create new queue with a limited one (if max reached)
                    while (newTasks > 0 && queueCount < maxPrefetchQueueSize && firstOneTupleIdx + 1 < firstTupleIdxSize) {
                        newTasks--;
                        queueCount++;
                        firstOneTupleIdx++;
                        IteratorQueue iteratorQueue = new IteratorQueue(firstOneTupleIdx, false);
                        prefetchQueue.add(iteratorQueue);
                    }
                }
            } catch (Throwable ex) {
                // Stops the whole iterator before rethrowing to the runner.
                closeSafelyOnException(ex);
                throw ex;
            }

        }

        /**
         * Holds the batches for one first-set index in a bounded queue of batchCount slots, filled
         * by at most one pool task at a time.
         */
        final class IteratorQueue {
            private final ArrayBlockingQueue<Batch> batchQueue;
            private final boolean isLast;
            final int firstSetTupleIdx;
            /**
             * Tuples in batches that are queued but not yet taken: producers add and the consumer
             * subtracts.
             */
            final AtomicInteger totalTuples = new AtomicInteger();
            private final ICjFastActualIterator subIterator;
            /**
             * True while a produceBatches task is submitted or running; isActive reports it and
             * the CAS in submitProduce relies on it.
             */
            private final AtomicBoolean producingBatches = new AtomicBoolean(false);
            // request to produce all batches
            private volatile boolean requestProduceTillEnd;
            /**
             * Set by the producer task from the request. Until it is set, the consumer keeps
             * asking, because a producer started earlier may stop once the queue is full.
             */
            private volatile boolean produceTillEnd;
            /**
             * Set only after the final batch was queued; queues with this flag are never scheduled
             * again.
             */
            private volatile boolean producedLastBatch;

            IteratorQueue(int firstSetTupleIdx, boolean eager) {
                this.subIterator = createForTupleIdx(firstSetTupleIdx);
                this.firstSetTupleIdx = firstSetTupleIdx;
                // True for the queue holding the last first-set index, and for queue 0 when the
                // first set has a single tuple.
                isLast = theOne.getNumberOfTuplesFirstIterator() == firstSetTupleIdx + 1;
                this.produceTillEnd = false;
                this.batchQueue = new ArrayBlockingQueue<>(batchCount);
                // if eager : produce all batches
                requestProduceTillEnd = eager;
                submitProduce();
            }

            /**
             * A non-last queue that finished with zero queued tuples only holds empty batches, so
             * it can be skipped.
             */
            public boolean isEmptyAndCanBeRemovedFromQueue() {
                return !isLast && producedLastBatch && totalTuples.get() == 0;
            }

            /**
             * Used only by the consumer. It keeps asking for production until the end and waits 5
             * ms per poll until a batch arrives or the iterator stops.
             */
            Batch getNextBatch() throws InterruptedException {
                Batch batch = null;
                while(batch == null && !stopCalculating) {
                    if (!produceTillEnd) {
                        // not produced till the end yet : request to produce it
                        requestProduceTillEnd = true;
                        submitProduce();
                    }
                    // get it or wait a bit
                    batch = batchQueue.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
                // A stop leaves no batch; the exception lets doNextBatch close quietly.
                if (batch == null) {
                    // have not been able to produce
                    throw new InterruptedException();
                }

                batch.rethrowIfFailed();
                // decrement total tuples
                totalTuples.addAndGet(-batch.tuples.size());
                return batch;
            }

            /**
             * Restarts production only when no task is running, the final batch is still pending
             * and a slot is free.
             */
            boolean tryProducingNextBatches() {
                if (!producingBatches.get() && !producedLastBatch && batchQueue.remainingCapacity() != 0) {
                    return submitProduce();
                }
                return false;
            }

            private boolean submitProduce() {
                if (firstSetTupleIdx == -1) return false;
                // none running ?
                if (producingBatches.compareAndSet(false, true)) {
                    if (!stopCalculating && !producedLastBatch) {
                        pool.submit(this::produceBatches);
                        return true;
                    } else {
                        // Nothing was submitted, so the flag is released to let a later attempt
                        // succeed.
                        producingBatches.set(false);
                    }
                }
                return false;
            }

            boolean isActive() {
                return producingBatches.get();
            }

            /**
             * A non-eager run stops once the queue is full; a run to the end blocks until the
             * consumer frees slots. Afterwards it asks for a refill so other queues get scheduled.
             */
            private void produceBatches() {
                if (requestProduceTillEnd) {
                    produceTillEnd = true;
                }
                // The request is read once at the start; a request that comes later is served by
                // the next submitted task.
                boolean produceTillEnd = this.produceTillEnd;
                try {
                    Batch batch = null;
                    // catch up
                    while(batchQueue.remainingCapacity() > 0 || produceTillEnd) {
                        // get next batch
                        batch = getNextBatchFromIterator();
                        // put it or wait 5ms
                        boolean queued = false;
                        // Waits in 5 ms steps so that a stop or close can end a producer blocked
                        // on a full queue; a batch that was not queued is dropped and the run
                        // ends.
                        while(!queued && !stopCalculating && !closed) {
                            queued = batchQueue.offer(batch, TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        }
                        if (!queued) {
                            // not consumed !!!
                            break;
                        }
                        // increment total tuples
                        totalTuples.addAndGet(batch.tuples.size());
                        // reached the end : exit
                        if (batch.isLast) break;
                    }
                    // queue next block (at least 1)
                    if (batch != null) {
                        // prefetch at the last moment
                        getNextAndPrefetch(false);
                        // Set after the prefetch request so the fill step still treats this queue
                        // as live while it runs.
                        if (batch.isLast) producedLastBatch = true;
                    }
                } catch (InterruptedException | RejectedExecutionException ex) {
                    closeSafelyOnException(ex);
                } catch (Throwable ex) {
                    // An interrupt during shutdown only closes; any other error is handed over to
                    // the consumer.
                    if (Thread.currentThread().isInterrupted()) {
                        closeSafelyOnException(ex);
                    } else {
                        LOGGER.error("[fast-crossjoin] parallel non-empty crossjoin unexpected error", ex);
                        // Only the context is stopped, not this iterator, so the consumer keeps
                        // polling and receives the failed batch.
                        context.setStopCalculating();
                        // Clearing guarantees a free slot for the failure marker, which is last
                        // and holds no tuple.
                        batchQueue.clear();
                        batchQueue.offer(Batch.failed(ex));
                    }
                } finally {
                    producingBatches.set(false);
                }
            }

            /**
             * Collects up to batchSize tuples; a null from the sub-iterator marks the batch as
             * last, even if it is empty. A stop yields a partial, non-last batch.
             */
            private Batch getNextBatchFromIterator() {
                List<OlapTuple> tuples = new ArrayList<>();
                for (int i = 0; i < batchSize && !stopCalculating; i++) {
                    OlapTuple tuple = subIterator.next();
                    if (tuple == null) {
                        return Batch.of(tuples, true);
                    }
                    tuples.add(tuple);
                }
                return Batch.of(tuples, false);
            }

            /**
             * Tuples plus a flag marking the final batch of its queue; a failed batch also carries
             * the producer's error.
             */
            static final class Batch {
                final List<OlapTuple> tuples;
                final boolean isLast;
                private final Throwable error;
                /**
                 * Read position used by the consumer only, advanced by getNextTuple.
                 */
                int posInBatch;

                private Batch(List<OlapTuple> tuples, boolean isLast, Throwable error) {
                    this.tuples = tuples;
                    this.isLast = isLast;
                    this.error = error;
                }

                static Batch of(List<OlapTuple> tuples, boolean isLast) {
                    return new Batch(tuples, isLast, null);
                }

                static Batch failed(Throwable error) {
                    return new Batch(Collections.emptyList(), true, error);
                }

                /**
                 * Runtime errors are rethrown as they are; checked errors are wrapped in
                 * IllegalStateException.
                 */
                void rethrowIfFailed() {
                    if (error instanceof RuntimeException e) {
                        throw e;
                    } else if (error != null) {
                        throw new IllegalStateException(error);
                    }
                }

                public OlapTuple getNextTuple() {
                    return posInBatch >= tuples.size() ? null : tuples.get(posInBatch++);
                }
            }
        }
    }
}
