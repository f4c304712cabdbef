/*
 * Bridges one fast non-empty crossjoin to its MDX statement execution context and to the local
 * cluster. Settings, cancellation, housekeeping and caches are read from the statement context.
 * The three fastcrossjoin_ operations each gather the session and statement cluster references and
 * call the matching M_LocalCluster method, passing this context's own cluster reference and
 * non-empty behaviour. Init and initReduce first make sure the cluster-side context exists,
 * creating it once under a lock on that reference. The class also keeps per-instance state: a stop
 * flag, an optional reducer thread pool, and a switch that turns off the initial non-empty row
 * limit and is carried into copies.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef_;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef_;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapFastCrossjoinContext implements IOlapCancellingContext, IOlapFastCrossjoinContext {

	/**
	 * Once set, getInitialNonEmptyMaxRow reports -1 instead of the stored limit. The switch is
	 * never cleared, and newInstanceForCrossjoinIterator copies it.
	 */
	final private AtomicBoolean hackForNonEmptyX = new AtomicBoolean(false);
	/**
	 * Read once from the statement context at construction, so later changes there are not seen.
	 */
	final private int initialNonEmptyMaxRow;
	/**
	 * Created per instance and wrapping this context. It is the lock for createClusterContext and
	 * is passed to every cluster call.
	 */
	final private S_FastCrossjoinContextRef clusterContextRef;
	/**
	 * The public constructor always passes true here.
	 */
	private final boolean parallelProcessing;
	final private OlapMdxStatementExecutionContext sContext;
	final private IOlapEvaluationExceptionContext eContext;
	final private S_NonEmptyBehavior nonEmptyBehavior;
	/**
	 * Set only by setStopCalculating and never reset in this class.
	 */
	private boolean stopCalculating;
	/**
	 * Null until setReducerMTPool is called. getReducerMTPool may therefore return null.
	 */
	@Nullable
	private ExecutorService mtPool;

	public OlapFastCrossjoinContext(OlapMdxStatementExecutionContext sContext, IOlapEvaluationExceptionContext eContext, S_NonEmptyBehavior nonEmptyBehavior) {
		this(sContext, eContext, nonEmptyBehavior, true);
	}

	private OlapFastCrossjoinContext(
			OlapMdxStatementExecutionContext sContext,
			IOlapEvaluationExceptionContext eContext,
			S_NonEmptyBehavior nonEmptyBehavior,
			boolean parallelProcessing) {

		this.parallelProcessing = parallelProcessing;
		clusterContextRef = new S_FastCrossjoinContextRef(this);
		this.sContext = sContext;
		this.eContext = eContext;
		this.nonEmptyBehavior = nonEmptyBehavior;
		initialNonEmptyMaxRow = sContext.getInitialNonEmptyMaxRow();
	}

	/*
	 *   DELEGATE to statementContext
	 */

	public OlapProperties getRequestProperties() {
		return sContext.getRequestProperties();
	}

	@Override
	public boolean isCancelling() {
		return sContext.isCancelling();
	}

	public boolean isForTidyEvaluation() {
		return sContext.isForTidyEvaluation();
	}

	@Override
	public void assertNotCancelling(String message) {
		sContext.assertNotCancelling(message);
	}

	@Override
	public void registerHousekeeper(MdxHousekeeper housekeeper) {
		sContext.registerHousekeeper(housekeeper);
	}

	/*
	 * CloneForCrossjoinIterator
	 */

	public OlapFastCrossjoinContext newInstanceForCrossjoinIterator() {
		// The copy shares the statement, error context and non-empty behaviour, but gets its own
		// cluster reference, so its cluster context is created separately. The stop flag and
		// thread pool are not copied, and only the row-limit switch is carried over.
		final OlapFastCrossjoinContext ctxt = new OlapFastCrossjoinContext(sContext, eContext, nonEmptyBehavior);
		if (hackForNonEmptyX.get()) {
			ctxt.hackForNonEmptyX();
		}
		return ctxt;
	}

	public String __debug() {
		return "";
	}

	public S_FastCrossjoinContextRef getClusterContextRef() {
		return clusterContextRef;
	}

	/*
	 * PUBLIC INTERFACE
	 */

	public OlapMdxStatementExecutionContext getStatementContext() {
		return sContext;
	}

	public int getInternalTupleListCountCJ() {
		// When the error context is a GFContext, its count takes precedence over the statement's.
		if (eContext instanceof GFContext gContext) {
			return gContext.getInternalTupleListCountCJ();
		}
		return sContext.getInternalTupleListCountCJ();
	}

  /**
   * @return the {@link IOlapEvaluationExceptionContext} this context was created with
   */
  public IOlapEvaluationExceptionContext getErrorContext() {
    return eContext;
  }

  public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
    return sContext.getTupleDimensionalityCache();
  }

  public @Nullable OlapInstrExecListener getInstrExecListener() {
    return sContext.getInstrExecListener();
  }

  public void logOnCompleted(final Logger logger) {
		// no-op
	}

	public List<CjBitmapHelper.CjBitmap> fastcrossjoin_init(
			List<List<OlapTuple>> tuples,
			OlapTupleDimensionality cjTupleDimensionality,
			int limitSize) {

		// The cluster context has to exist before the cluster can initialise the crossjoin.
		createClusterContext();

		// Each inner tuple list becomes one S_FactTuplesDef_ in the same order. This compiles
		// because OlapTuple is accepted as an S_FactTupleDef by transform.
		final List<S_FactTuplesDef> clusterTuples = tuples.stream().map(OlapFastCrossjoinContext::transform).collect(Collectors.toList());

		// This local shadows the field but holds the same object, since getStatementContext
		// returns the field.
		OlapMdxStatementExecutionContext sContext = getStatementContext();
		S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
		S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
		OlapEngineRequestContext requestContext = sContext.getRequestContext();

		M_LocalCluster cluster = requestContext.getCluster();
		return cluster.fastcrossjoin_init(
				sessionContextRef,
				mdxStatementContextRef,
				clusterContextRef,
				nonEmptyBehavior,
				cjTupleDimensionality,
				clusterTuples,
				limitSize);
	}

	public void fastcrossjoin_initReduce(
			CjBitmapHelper.CjBitmap isNotEmpty,
			int tupleListindex,
			int start,
			int end) {

		// createClusterContext does nothing once the context exists, so init and initReduce can be
		// called in either order.
		createClusterContext();

		OlapMdxStatementExecutionContext sContext = getStatementContext();
		S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
		S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
		OlapEngineRequestContext requestContext = sContext.getRequestContext();
		M_LocalCluster cluster = requestContext.getCluster();
		cluster.fastcrossjoin_initReduce(
				sessionContextRef,
				mdxStatementContextRef,
				clusterContextRef,
				nonEmptyBehavior,
				isNotEmpty,
				tupleListindex,
				start,
				end);
	}

	public CdPair<List<CjBitmapHelper.CjTupleListReducer> ,Integer> fastcrossjoin_reduce(int tupleListindex,
			List<CjBitmapHelper.CjTupleListReducer> tuplesReducer,
			OlapTuple filterMembers) {

		/*
		 * No More filter membres
		 */
		if (filterMembers.isCalculated() || filterMembers.isAll()) {
			return new CdPair(tuplesReducer, 0);
		}

		OlapMdxStatementExecutionContext sContext = getStatementContext();
		S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
		S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
		OlapEngineRequestContext requestContext = sContext.getRequestContext();
		M_LocalCluster cluster = requestContext.getCluster();

		// The filter tuple is wrapped into the cluster's fact-tuple form before being sent.
		S_FactTupleDef_ s_filterMembers = new S_FactTupleDef_(filterMembers);
		return cluster.fastcrossjoin_reduce(
				sessionContextRef,
				mdxStatementContextRef,
				clusterContextRef,
				nonEmptyBehavior,
				tupleListindex,
				tuplesReducer,
				s_filterMembers);
	}


	private static S_FactTuplesDef transform(List<? extends S_FactTupleDef> tuples) {
		return new S_FactTuplesDef_(tuples);
	}

	private void createClusterContext() {
		// The created check and the creation both run under the lock on clusterContextRef. This
		// stops concurrent callers from racing the check against the creation.
		synchronized (clusterContextRef) {
			if (clusterContextRef.isCreated()) {
				return;
			}

			OlapMdxStatementExecutionContext sContext = getStatementContext();

			S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
			S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
			OlapEngineRequestContext requestContext = sContext.getRequestContext();

			M_LocalCluster cluster = requestContext.getCluster();
			cluster.createFastCrossjoinContext(
					sessionContextRef,
					new S_FastCrossjoinContextInitData(mdxStatementContextRef, clusterContextRef));
		}
	}

	public OlapDimensionality toDimensionality(OlapTupleDimensionality iterTupleDimensionality) {
		// Conversion is left entirely to the statement's schema.
		return getStatementContext().getSchema().toDimensionality(iterTupleDimensionality);
	}

	/**
	 *
	 * non Empty management
	 *
	 */
	public boolean isNonEmptyZero() {
		return nonEmptyBehavior.isZero();
	}

	public boolean hasNonEmpty() {
		// A transparent behaviour is rejected as an internal error. Otherwise the answer is true
		// when the behaviour has at least one node.
		if (nonEmptyBehavior.isTransparent()) {
			throw new RuntimeException("internal error: crossjoin w/ transparent non-empty behavior!");
		}
		return !nonEmptyBehavior.getNodes().isEmpty();
	}

	public String logNonEmptyBehavior() {
		return nonEmptyBehavior.toString();
	}

	public int getInitialNonEmptyMaxRow() {
		if (hackForNonEmptyX.get()) {
			// -1 replaces the stored limit whenever the switch has been set on this instance.
			return -1;
		}
		return this.initialNonEmptyMaxRow;
	}

	public void hackForNonEmptyX() {
		this.hackForNonEmptyX.set(true);
	}

  @Override
	public int getNeCjThreadCount() {
		return sContext.getNeCjThreadCount();
	}

  @Override
	public int getNeCjMaxBatchCount() {
		return sContext.getNeCjMaxBatchCount();
	}

	@Override
	public int getNeCjBatchSize() {
		return sContext.getNeCjBatchSize();
	}

	@Override
	public int getNeCjMaxPrefetchedTuples() {
		return sContext.getNeCjMaxPrefetchedTuples();
	}

	@Override
	public int getNeCjMaxPrefetchedQueueSize() {
		return sContext.getNeCjMaxPrefetchedQueueSize();
	}

	public boolean isNeCjParallelActivated() {
		return sContext.isNeCjParallelActivated();
	}

	@Override
	public void setStopCalculating() {
		// This only raises the flag. Work stops only where code polls isStopCalculating.
		stopCalculating = true;
	}

	public boolean isStopCalculating() {
		return stopCalculating;
	}

	@Override
	public void setReducerMTPool(@Nullable ExecutorService pool) {
		// The pool is stored as given, and passing null clears it.
		mtPool = pool;
	}

	@Nullable
	public ExecutorService getReducerMTPool() {
		return mtPool;
	}
}
