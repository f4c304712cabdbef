/*
 * Holds the pending tasks of one hierarchy of a fact page in arrival order. It takes no lock
 * itself, so callers must hold the page's lock.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;

import java.util.ArrayDeque;

import org.jetbrains.annotations.Nullable;

/**
 * The tasks waiting for one hierarchy of a page; callers hold the page's lock.
 */
public class N_FactPageTaskQueue {

    private final int hierarchyIdx;
    private final int capacity;
    private final ArrayDeque<N_FactPageTaskI> tasks = new ArrayDeque<>();

    public N_FactPageTaskQueue(OlapEngineComponentConfiguration configuration, int hierarchyIdx) {
        this.hierarchyIdx = hierarchyIdx;
        // A configured size of zero or less still gives a capacity of one, so a queue that already
        // holds one task reports full.
        this.capacity = Math.max(1, configuration.getFactsTaskQueueSize());
    }

    public int getHierarchyIdx() {
        return hierarchyIdx;
    }

    public boolean isFull() {
        return tasks.size() >= capacity;
    }

    public int size() {
        return tasks.size();
    }

    public void offerLast(N_FactPageTaskI task) {
        tasks.offerLast(task);
    }

    @Nullable
    public N_FactPageTaskI pollFirst() {
        return tasks.pollFirst();
    }
}
