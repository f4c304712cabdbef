/*
 * Holds the state of one MDX SELECT on top of the shared statement context: its cube, the
 * evaluation profile read from the request at construction, a tuple dimensionality cache, the axes
 * in the order they are evaluated, and housekeepers to close at the end. Axis numbers index the
 * list that addAxis fills, so axis 0 must be added before axis 1 can be read. The crossjoin tuning
 * getters read through the profile, and close must be called when the statement ends so that every
 * registered housekeeper is released.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The execution of an MDX SELECT: its cube, the evaluation profile of the user's role and the
 * axes evaluated so far.
 */
public class OlapMdxStatementExecutionContext extends OlapStatementExecutionContext {

    private final OlapCube cube;
    /**
     * Read once from the request context in the constructor; every tuning getter below goes
     * through this reference.
     */
    private final OlapEngineMdxEvalProfile profile;
    private final OlapTupleDimensionalityCache tupleDimensionalityCache = new OlapTupleDimensionalityCache();
    /**
     * Axes in evaluation order; the list index is the axis number that getAxis takes.
     */
    private final List<OlapTupleSet<OlapTuple>> axes = new ArrayList<>();
    private final List<MdxHousekeeper> housekeepers = new ArrayList<>();

    public OlapMdxStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties properties,
                                            @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema, OlapCube cube) {
        super(requestContext, properties, instrExecListener, schema);
        this.cube = cube;
        this.profile = requestContext.getMdxEvalProfile();
    }

    public OlapCube getCube() {
        return cube;
    }

    public OlapEngineSessionContext getSessionContext() {
        return getRequestContext().getSessionContext();
    }

    public S_MdxStatementRequestContextRef getClusterContextRef() {
        // Builds a new reference around this context on each call.
        return new S_MdxStatementRequestContextRef(this);
    }

    /**
     * The housekeeper is closed when the statement ends (see close).
     */
    public synchronized void registerHousekeeper(MdxHousekeeper housekeeper) {
        housekeepers.add(housekeeper);
    }

    public synchronized void close() {
        // Closes housekeepers in registration order. Both methods lock this context, so no
        // housekeeper can be added while this loop runs.
        housekeepers.forEach(MdxHousekeeper::close);
        // Emptying the list makes a second close do nothing; a housekeeper registered afterwards
        // waits for the next close.
        housekeepers.clear();
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return tupleDimensionalityCache;
    }

    public void addAxis(OlapTupleSet<OlapTuple> axis) {
        axes.add(axis);
    }

    public OlapTupleSet<OlapTuple> getAxis(int number) {
        // Throws IndexOutOfBoundsException when fewer than number + 1 axes were added, e.g.
        // getAxis(1) after a single addAxis.
        return axes.get(number);
    }

    public boolean isForTidyEvaluation() {
        // Always true for an MDX SELECT context.
        return true;
    }

    public int getInternalTupleListCount() {
        return profile.getInternalTupleListCount();
    }

    public int getInternalTupleListCountCJ() {
        return profile.getInternalTupleListCountCJ();
    }

    /**
     * How many non-empty tuples a crossjoin finds before it keeps the others untested: no limit.
     */
    public int getInitialNonEmptyMaxRow() {
        return 0;
    }

    public boolean isNeCjParallelActivated() {
        return profile.isNeCjParallelActivated();
    }

    public int getNeCjThreadCount() {
        return profile.getNeCjThreadCount();
    }

    public int getNeCjMaxBatchCount() {
        return profile.getNeCjMaxBatchCount();
    }

    public int getNeCjBatchSize() {
        return profile.getNeCjBatchSize();
    }

    public int getNeCjMaxPrefetchedTuples() {
        return profile.getNeCjMaxPrefetchedTuples();
    }

    public int getNeCjMaxPrefetchedQueueSize() {
        return profile.getNeCjMaxPrefetchedQueueSize();
    }
}
