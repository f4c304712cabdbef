/*
 * Executes an MDX SELECT over one cube. Each axis set is evaluated in order and registered with
 * the statement context. Then a cell is computed for each row and column pair. For NON EMPTY axes,
 * rows and then columns whose cells are all empty are dropped. A NON EMPTY axis written as a
 * two-argument crossjoin is computed directly by a fast non-empty crossjoin, driven by the
 * measures of the other axis. The statement context is closed after each execution, even on
 * failure.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.olapiterator.fastcj.CjFastIterators;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.OlapResMdxSelectDataSet;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.set.OlapCrossJoinFunction;
import rallemex.iccube.olap.eval.instr.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * SELECT [NON EMPTY] set ON 0 [, [NON EMPTY] set ON 1] FROM [cube]: a cell per row and column, the
 * measure of its tuple (the cube's first one without) aggregated over the facts of its members.
 */
public class OlapSelectStatementInstr extends OlapStatementInstr<OlapMdxStatementExecutionContext> {

    /**
     * One axis: the instruction that yields its set, and whether NON EMPTY was written for it.
     */
    public record Axis(OlapInstr set, boolean nonEmpty) {
    }

    private final List<Axis> axes;
    private final String cubeName;

    /**
     * @param axes axis 0 (columns), then axis 1 (rows) if any
     */
    public OlapSelectStatementInstr(OlapInstrLocationRange range, List<Axis> axes, String cubeName) {
        super(range);
        // The axes are copied into an unmodifiable list. The code below relies on index 0 being
        // the columns and index 1 the rows.
        this.axes = List.copyOf(axes);
        this.cubeName = cubeName;
        axes.forEach(axis -> axis.set().setParent(this));
    }

    @Override
    public String typeForError() {
        return "SELECT";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            axes.forEach(axis -> axis.set().accept(v));
        }
    }

    @Override
    protected OlapMdxStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                                                       @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema, boolean forValidation) {
        // The cube is resolved at setup. An unknown name fails with UNKNOWN_CUBE at the
        // statement's location, before any axis is evaluated.
        OlapCube cube = schema.lookupCube(cubeName);
        if (cube == null) {
            throw new OlapEvaluationException(getLocationRange().asErrorLocation(), OlapErrorCode.UNKNOWN_CUBE, cubeName);
        }
        // The statement's own properties are laid over the request's engine properties.
        return new OlapMdxStatementExecutionContext(requestContext, requestContext.getOlapEngineProperties().override(properties), instrExecutionListener, schema, cube);
    }

    @Override
    protected OlapEntity doExecute(OlapMdxStatementExecutionContext context) {
        try {
            // A fresh evaluation context, marked as not in a subquery, is built for each
            // execution. Its parameter frames, named sets and references therefore start empty
            // every time.
            return doExecute(context, new OlapEvaluationContext(context, false));
        } finally {
            // Closing in finally also runs when an axis or a cell throws, or when cancellation
            // stops the loop.
            context.close();
        }
    }

    private OlapEntity doExecute(OlapMdxStatementExecutionContext context, OlapEvaluationContext evalContext) {
        List<List<OlapTuple>> tuples = new ArrayList<>();
        for (Axis axis : axes) {
            // The fast path applies only to a NON EMPTY axis whose set is a crossjoin call (name
            // compared case-insensitively) with exactly two arguments. The other-axis index is 1
            // for the columns when rows exist, -1 for the columns alone, and 0 for the rows. For
            // example, with two axes, the rows pass 0, so the column measures decide emptiness.
            OlapEntity entity = axis.nonEmpty() && axis.set() instanceof OlapFunctionCallInstr call
                    && OlapCrossJoinFunction.NAME.equalsIgnoreCase(call.getName()) && call.getArgs().size() == 2
                    ? nonEmptyCrossjoin(context, evalContext, call.getArgs(), axis == axes.getFirst() ? axes.size() > 1 ? 1 : -1 : 0)
                    : axis.set().eval(evalContext);
            // A member, a tuple or the MDX null is accepted and turned into a set. Anything else
            // fails with a type mismatch that names the axis number, since tuples.size() is the
            // index of the current axis.
            OlapTupleSet<OlapTuple> set = OlapEvaluationContext.asSet(entity);
            if (set == null) {
                throw new OlapEvaluationException(axis.set().getLocationRange().asErrorLocation(), OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, tuples.size(), "set", entity.getFriendlyTypeName());
            }
            // Each axis is registered with the statement context before the next axis is
            // evaluated.
            context.addAxis(set);
            // The tuples are copied into mutable lists because the NON EMPTY filtering below
            // removes entries from them in place.
            tuples.add(new ArrayList<>(set.getTuples()));
        }
        List<OlapTuple> columns = tuples.getFirst();
        List<OlapTuple> rows = tuples.size() > 1 ? tuples.get(1) : null;
        // The default measure is not looked up when there are no columns, since no cell will need
        // it.
        OlapMeasureMember defaultMeasure = columns.isEmpty() ? null : defaultMeasure(evalContext);
        List<OlapScalarEntity[]> cells = new ArrayList<>();
        // Without a rows axis the loop runs once with a null row. For example, 3 columns and no
        // rows give a grid of 1 row by 3 cells.
        for (int row = 0; row < (rows != null ? rows.size() : 1); row++) {
            OlapScalarEntity[] rowCells = new OlapScalarEntity[columns.size()];
            for (int col = 0; col < columns.size(); col++) {
                // Cancellation is checked before each cell, so a large grid can stop between two
                // cells.
                context.assertNotCancelling("SELECT");
                rowCells[col] = evalCell(evalContext, defaultMeasure, columns.get(col), rows != null ? rows.get(row) : null);
            }
            cells.add(rowCells);
        }
        // Rows are filtered before columns. They are walked from the end, so removing one index
        // does not shift the indexes still to visit. A row stays if any of its cells is non-empty.
        if (rows != null && axes.get(1).nonEmpty()) {
            for (int row = rows.size() - 1; row >= 0; row--) {
                if (Arrays.stream(cells.get(row)).allMatch(OlapScalarEntity::isEmpty)) {
                    rows.remove(row);
                    cells.remove(row);
                }
            }
        }
        // Columns are tested against the rows that survived. If no rows are left, allMatch over
        // the empty stream is true, so every column is dropped as well.
        if (axes.getFirst().nonEmpty()) {
            for (int col = columns.size() - 1; col >= 0; col--) {
                int column = col;
                if (cells.stream().allMatch(rowCells -> rowCells[column].isEmpty())) {
                    columns.remove(col);
                    // Each row's array is rebuilt without that column, so the cells stay aligned
                    // with the remaining columns.
                    cells.replaceAll(rowCells -> removeAt(rowCells, column));
                }
            }
        }
        // rows is null when the statement has only a columns axis.
        return new OlapResMdxSelectDataSet(columns, rows, cells.toArray(OlapScalarEntity[][]::new));
    }

    /**
     * The tuples of the crossjoin that have facts for the measures of the other axis (the default
     * measure without).
     */
    private OlapEntity nonEmptyCrossjoin(OlapMdxStatementExecutionContext context, OlapEvaluationContext evalContext, List<OlapInstr> args, int otherAxis) {
        GFFunctionArgs sets = new GFFunctionArgs(args);
        List<List<OlapTuple>> lists = new ArrayList<>();
        List<OlapHierarchy> hierarchies = new ArrayList<>();
        for (int idx = 0; idx < args.size(); idx++) {
            OlapTupleSet<OlapTuple> set = sets.toSet(evalContext, idx);
            if (set.isEmpty()) {
                // An empty argument makes the whole crossjoin empty, so the method returns at once
                // without evaluating the other axis.
                return set;
            }
            lists.add(set.getTuples());
            // The result's hierarchies are those of the first set followed by those of the second,
            // in argument order.
            hierarchies.addAll(set.getTupleDimensionality().getHierarchies());
        }
        List<OlapMeasureMember> measures = new ArrayList<>();
        if (otherAxis >= 0) {
            // The other axis is evaluated again here, separately from its evaluation in doExecute.
            // Only its measure members are collected, duplicates included.
            OlapTupleSet<OlapTuple> other = OlapEvaluationContext.asSet(axes.get(otherAxis).set().eval(evalContext));
            // A result of the other axis that is not a set counts as having no tuples.
            for (OlapTuple tuple : other != null ? other.getTuples() : List.<OlapTuple>of()) {
                for (int pos = 0; pos < tuple.getMemberCount(); pos++) {
                    if (tuple.getMember(pos) instanceof OlapMeasureMember measure) {
                        measures.add(measure);
                    }
                }
            }
        }
        // When the other axis yields no measures, or there is no other axis, emptiness is judged
        // on the default measure.
        if (measures.isEmpty()) {
            measures.add(defaultMeasure(evalContext));
        }
        // The dimensionality is taken from the shared cache, keyed by the hierarchy list in
        // argument order.
        OlapTupleDimensionality dimensionality = context.getTupleDimensionalityCache().get(hierarchies);
        // The collected measures become the non-empty behavior of the crossjoin context that
        // CjFastIterators uses to build the tuples.
        OlapFastCrossjoinContext crossjoin = new OlapFastCrossjoinContext(context, evalContext, S_NonEmptyBehavior.of(measures));
        return OlapSetFactory.create(dimensionality, CjFastIterators.nonEmptyCrossjoin(crossjoin, lists, dimensionality));
    }

    private static OlapScalarEntity[] removeAt(OlapScalarEntity[] cells, int idx) {
        // Copies the elements before idx, then the elements after it shifted left by one. For
        // example, removing index 1 from [a, b, c] gives [a, c]. It requires 0 <= idx <
        // cells.length.
        OlapScalarEntity[] result = new OlapScalarEntity[cells.length - 1];
        System.arraycopy(cells, 0, result, 0, idx);
        System.arraycopy(cells, idx + 1, result, idx, result.length - idx);
        return result;
    }

    /**
     * The cube's first measure the request sees.
     */
    private static OlapMeasureMember defaultMeasure(OlapEvaluationContext context) {
        // Takes the first measure member that the request's member filter leaves visible.
        return context.getCube().getMeasuresDimension().getMeasureMembers(context.getMemberFilter()).getFirst();
    }

    /**
     * The measure of the cell's members, aggregated over the facts of the other members.
     */
    static OlapScalarEntity evalCell(OlapEvaluationContext context, OlapMeasureMember defaultMeasure, OlapTuple column, @Nullable OlapTuple row) {
        // A measure in the column or row replaces the default, and a later one wins. The row is
        // scanned after the column, so a measure on the rows beats one on the columns.
        OlapMeasureMember measure = defaultMeasure;
        List<OlapMember> members = new ArrayList<>();
        for (OlapTuple tuple : row != null ? List.of(column, row) : List.of(column)) {
            for (int pos = 0; pos < tuple.getMemberCount(); pos++) {
                OlapMember member = tuple.getMember(pos);
                if (member instanceof OlapMeasureMember measureMember) {
                    measure = measureMember;
                } else {
                    // Every member that is not a measure, from the column and then the row, goes
                    // into the tuple that the measure group evaluates.
                    members.add(member);
                }
            }
        }
        List<OlapHierarchy> hierarchies = members.stream().map(OlapMember::getHierarchy).toList();
        // The tuple's dimensionality is looked up in the cache with the members' hierarchies in
        // that same order.
        OlapTuple tupleDef = OlapTupleFactory.instance(context.getTupleDimensionalityCache().get(hierarchies), members.toArray(OlapMember[]::new));
        // The fact manager is chosen by the measure's group name, so each cell reads the facts of
        // the group its measure belongs to.
        return context.getCube().getFactManager(measure.getMeasureGroupName()).getMeasureGroup()
                .evalTuple(new N_MdxRequestContext(context), context, tupleDef, measure, null, null, null);
    }
}
