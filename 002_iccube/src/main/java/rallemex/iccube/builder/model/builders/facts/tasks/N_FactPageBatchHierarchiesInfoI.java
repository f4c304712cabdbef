package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.facts.N_FactPage;

import java.util.List;

/**
 * A batch of fact rows to load into a page.
 */
public interface N_FactPageBatchHierarchiesInfoI {

    /**
     * One task per queue the batch touches.
     */
    List<N_FactPageTaskI> createTasks(N_FactPage page);
}
