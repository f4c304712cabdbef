package rallemex.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs tasks one at a time on its own daemon thread; a task submitted while another one waits to
 * start is dropped, since the waiting one will do the same work.
 */
public class CdSingleTaskRunner {

    private final AtomicBoolean pending = new AtomicBoolean();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "single-task-runner");
        thread.setDaemon(true);
        return thread;
    });

    public void submitSingleTask(Runnable task) {
        // Only a caller that finds no run waiting schedules one; later callers are dropped until
        // that run starts.
        if (pending.compareAndSet(false, true)) {
            try {
                executor.execute(() -> {
                    // Cleared before the task runs, so a submit during the run schedules the next
                    // run instead of being lost.
                    pending.set(false);
                    task.run();
                });
            } catch (RejectedExecutionException ignored) {
                // shut down: nothing more to run
            }
        }
    }

    public void shutdown() {
        // Interrupts a running task. Later submits are rejected, and the rejection is ignored.
        executor.shutdownNow();
    }
}
