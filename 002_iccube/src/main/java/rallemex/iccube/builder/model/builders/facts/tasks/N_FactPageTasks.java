/*
 * Schedules the fact-row tasks of one page across per-hierarchy queues: producers hand batches in
 * through addBatch, and worker threads call process to drain them. A single lock guards the
 * queues, the availability flags and the per-queue row offsets. A queue is handed to at most one
 * worker at a time, and its row offset advances only after that worker's tasks finish, so rows for
 * one hierarchy are numbered in sequence. Producers block while any queue is full and are woken by
 * workers. At the end, onFactsProcessingCompleted checks that every queue drained and reached the
 * same row count.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

public class N_FactPageTasks {

    /**
     * Guards queues, availableQueues and both offset arrays. The condition is signalled whenever a
     * worker drains a queue or fails.
     */
    private final ReentrantLock queuesLOCK = new ReentrantLock();
    private final Condition queuesFullCondition = queuesLOCK.newCondition();

    private final OlapEngineComponentConfiguration configuration;
    private final N_FactPage page;
    /**
     * Indexed by hierarchy index, with one slot more than the schema's indexing hierarchy array
     * size. A slot stays null until a task for that hierarchy arrives.
     */
    private final N_FactPageTaskQueue[] queues;
    /**
     * True while a queue is idle and may be claimed by a worker. False while a worker runs its
     * drained tasks, or after that worker failed.
     */
    private final boolean[] availableQueues;
    /**
     * Starting offsets, copied into rowOffsets only when a queue is created. rowOffsets holds the
     * next row id each queue will write.
     */
    private final int[] restoredRowOffsets;
    private final int[] rowOffsets;
    private final AtomicReference<Throwable> onProcessedOnError = new AtomicReference<>();
    private final AtomicBoolean onInterrupted = new AtomicBoolean();

    public N_FactPageTasks(OlapEngineComponentConfiguration configuration, S_SchemaDef schemaDef, N_FactPage page) {
        this.configuration = configuration;
        this.page = page;
        queues = new N_FactPageTaskQueue[schemaDef.getIndexingHierarchyArraySize() + 1];
        availableQueues = new boolean[queues.length];
        restoredRowOffsets = new int[queues.length];
        rowOffsets = new int[queues.length];
    }

    /**
     * Only queues created after this call pick up nextRowId. Queues that already exist keep their
     * current offset.
     */
    public void restore(int nextRowId) {
        //row offsets used when the queues get created
        queuesLOCK.lock();
        try {
            Arrays.fill(restoredRowOffsets, nextRowId);
        } finally {
            queuesLOCK.unlock();
        }
    }

    /**
     * @return The number of rows inserted, or Integer.MIN_VALUE when interrupted or on error
     */
    public int onFactsProcessingCompleted() {
        queuesLOCK.lock();
        try {
            if (onInterrupted.get()) {
                return Integer.MIN_VALUE;
            }
            if (onProcessedOnError.get() != null) {
                return Integer.MIN_VALUE;
            }
            // -1 marks that no created queue has been seen yet.
            int nextRowId = -1;
            // First pass: every queue must be empty, otherwise some task was never processed.
            for (int queueIdx = 0; queueIdx < queues.length; queueIdx++) {
                N_FactPageTaskQueue queue = queues[queueIdx];
                if (queue != null && queue.size() > 0) {
                    throw new RuntimeException("internal error: facts [" + page.getNameForStats() + "] unexpected remaining task(s) [" + queue.size() + "][" + queueIdx + "]");
                }
            }
            // Second pass: all created queues must end on the same row id. For example, offsets
            // 108 and 108 return 108, while 108 and 107 throw. With no queue created, the result
            // is 0.
            for (int queueIdx = 0; queueIdx < queues.length; queueIdx++) {
                N_FactPageTaskQueue queue = queues[queueIdx];
                if (queue != null) {
                    if (nextRowId == -1) {
                        nextRowId = rowOffsets[queueIdx];
                    } else if (rowOffsets[queueIdx] != nextRowId) {
                        throw new RuntimeException("internal error: facts [" + page.getNameForStats() + "] unexpected row count [" + nextRowId + "][" + rowOffsets[queueIdx] + "]");
                    }
                }
            }
            if (nextRowId == -1) {
                nextRowId = 0;
            }
            return nextRowId;
        } finally {
            queuesLOCK.unlock();
        }
    }

    public void addBatch(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats, N_FactPageBatchHierarchiesInfoI batch) {
        List<N_FactPageTaskI> tasks = batch.createTasks(page);
        addTasks(context, stats, tasks);
    }

    private void addTasks(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats, List<N_FactPageTaskI> tasks) {
        // isLocked is only a hint read before locking and is used to count contention. The wait
        // time itself is measured around lock().
        if (queuesLOCK.isLocked()) {
            if (stats != null) {
                stats.onPageLock();
            }
        }
        long startNS = System.nanoTime();
        queuesLOCK.lock();
        try {
            if (stats != null) {
                stats.onPageLockNS(System.nanoTime() - startNS);
            }

            boolean oneQueueFull;
            // Back-pressure: the whole batch waits while any queue is full, even one this batch
            // does not touch. The check happens before adding, so one batch can still push a queue
            // past its full mark.
            do {
                oneQueueFull = false;
                for (N_FactPageTaskQueue queue : queues) {
                    if (queue != null && queue.isFull()) {
                        oneQueueFull = true;
                        break;
                    }
                }
                if (oneQueueFull) {
                    // A queue whose processing failed stays unavailable and no worker drains it,
                    // so waiting for it would never end.
                    if (onProcessedOnError.get() != null) {
                        throw new RuntimeException("[facts] processing of the page [" + page.getName() + "] failed", onProcessedOnError.get());
                    }
                    try {
                        // Woken by process() after it drains a queue or fails. The loop re-checks
                        // every queue after each wake-up.
                        queuesFullCondition.await();
                    } catch (InterruptedException ex) {
                        boolean cancelling = context.isCancelling();
                        OlapLoggers.BUILDER.info("[facts] addTasks interrupted [cancelling:" + cancelling + "]", ex);
                        // Flags the page so onFactsProcessingCompleted returns Integer.MIN_VALUE.
                        onInterrupted.set(true);
                        throw new OlapServerCancelledRequestException("[facts] addTasks interrupted");
                    }
                }
            } while (oneQueueFull);

            // Tasks are routed by hierarchy index. A queue created here starts at the restored
            // offset and can be claimed at once.
            for (N_FactPageTaskI task : tasks) {
                int hierarchyIdx = task.getHierarchyIdx();
                N_FactPageTaskQueue queue = queues[hierarchyIdx];
                if (queue == null) {
                    queues[hierarchyIdx] = queue = new N_FactPageTaskQueue(configuration, hierarchyIdx);
                    rowOffsets[hierarchyIdx] = restoredRowOffsets[hierarchyIdx];
                    availableQueues[hierarchyIdx] = true;//initially available
                }
                queue.offerLast(task);
            }
        } finally {
            queuesLOCK.unlock();
        }
    }

    /**
     * Worker loop: each round claims one queue under the lock, runs its tasks outside the lock,
     * then records the rows under the lock again. It returns once a scan finds no available queue
     * with tasks, and queues claimed by other workers count as not available.
     */
    public void process(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats) {
        for( ; ; ) {
            List<N_FactPageTaskI> tasks = null;
            int taskQueueIdx = 0;
            int taskQueueRowOffset = 0;

            if (queuesLOCK.isLocked()) {
                if (stats != null) {
                    stats.onPageLock();
                }
            }
            long startNS = System.nanoTime();
            queuesLOCK.lock();
            try {
                if (stats != null) {
                    stats.onPageLockNS(System.nanoTime() - startNS);
                }
                // Queues are scanned from index 0, so lower hierarchy indexes are served first. An
                // available but empty queue is skipped.
                for (int queueIdx = 0; queueIdx < availableQueues.length; queueIdx++) {
                    if (availableQueues[queueIdx]) {
                        N_FactPageTaskQueue queue = queues[queueIdx];
                        N_FactPageTaskI task;
                        // Drains the whole queue in one go. A true availability flag implies the
                        // slot is non-null, because both are set together when the queue is
                        // created.
                        while ((task = queue.pollFirst()) != null) {
                            if (tasks == null) {
                                tasks = new ArrayList<>();
                            }
                            tasks.add(task);
                        }
                        if (tasks != null) {
                            // The drained queue now has room, so producers blocked in addTasks
                            // wake and re-check.
                            queuesFullCondition.signalAll();
                            taskQueueIdx = queueIdx;
                            taskQueueRowOffset = rowOffsets[queueIdx];
                            // Claiming the queue keeps other workers off it until its offset is
                            // updated, so row ids for one hierarchy never overlap.
                            availableQueues[queueIdx] = false;
                            break;
                        }
                    }
                }
            } finally {
                queuesLOCK.unlock();
            }
            if (tasks == null) {
                return;
            }

            int processedRowCount = 0;
            //start processing
            try {
                for (N_FactPageTaskI task : tasks) {
                    // Each task receives the next free row id and returns how many rows it wrote.
                    // Example: at offset 100, tasks writing 5 and 3 rows are passed 100 and then
                    // 105, and processedRowCount ends at 8.
                    processedRowCount += task.process(context, taskQueueRowOffset + processedRowCount);
                }
            } catch (Throwable ex) {
                OlapLoggers.BUILDER.error("[facts] error while processing the page [" + page.getName() + "]", ex);
                // Only the first error is kept. On error the queue stays marked unavailable and
                // its offset is not advanced, so onFactsProcessingCompleted returns
                // Integer.MIN_VALUE; producers waiting for room are woken to see the error.
                onProcessedOnError.compareAndSet(null, ex);
                queuesLOCK.lock();
                try {
                    queuesFullCondition.signalAll();
                } finally {
                    queuesLOCK.unlock();
                }
                // The rethrow ends this worker's loop. Other queues stay available to other
                // workers.
                throw ex;
            }

            //update the counter and mark as available
            if (queuesLOCK.isLocked()) {
                if (stats != null) {
                    stats.onPageLock();
                }
            }
            startNS = System.nanoTime();
            queuesLOCK.lock();
            try {
                if (stats != null) {
                    stats.onPageLockNS(System.nanoTime() - startNS);
                }
                // Continuing the example, the offset moves from 100 to 108, and the queue can be
                // claimed again for tasks added meanwhile.
                rowOffsets[taskQueueIdx] += processedRowCount;
                availableQueues[taskQueueIdx] = true;
            } finally {
                queuesLOCK.unlock();
            }
        }
    }

}
