package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.cluster.node.context.N_CancellingContext;

/**
 * A part of the loading of a batch of fact rows into a page: the indexing of one hierarchy (or the
 * values of the measures).
 */
public interface N_FactPageTaskI {

    /**
     * The queue of the task: a hierarchy index, or the extra slot for the measure values.
     */
    int getHierarchyIdx();

    /**
     * @param firstRowId the row id of the batch's first row
     * @return the number of rows processed
     */
    int process(N_CancellingContext context, int firstRowId);
}
