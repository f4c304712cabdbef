package rallemex.iccube.olap.eval.select;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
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
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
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

    public record Axis(OlapInstr set, boolean nonEmpty) {
    }

    private final List<Axis> axes;
    private final String cubeName;

    /**
     * @param axes axis 0 (columns), then axis 1 (rows) if any
     */
    public OlapSelectStatementInstr(OlapInstrLocationRange range, List<Axis> axes, String cubeName) {
        super(range);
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
        OlapCube cube = schema.lookupCube(cubeName);
        if (cube == null) {
            throw new OlapEvaluationException(getLocationRange().asErrorLocation(), OlapErrorCode.UNKNOWN_CUBE, cubeName);
        }
        return new OlapMdxStatementExecutionContext(requestContext, requestContext.getOlapEngineProperties().override(properties), instrExecutionListener, schema, cube);
    }

    @Override
    protected OlapEntity doExecute(OlapMdxStatementExecutionContext context) {
        OlapEvaluationContext evalContext = new OlapEvaluationContext(context, false);
        List<List<OlapTuple>> tuples = new ArrayList<>();
        for (Axis axis : axes) {
            OlapEntity entity = axis.set().eval(evalContext);
            OlapTupleSet<OlapTuple> set = OlapEvaluationContext.asSet(entity);
            if (set == null) {
                throw new OlapEvaluationException(axis.set().getLocationRange().asErrorLocation(), OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, tuples.size(), "set", entity.getFriendlyTypeName());
            }
            context.addAxis(set);
            tuples.add(new ArrayList<>(set.getTuples()));
        }
        List<OlapTuple> columns = tuples.getFirst();
        List<OlapTuple> rows = tuples.size() > 1 ? tuples.get(1) : null;
        List<OlapScalarEntity[]> cells = new ArrayList<>();
        for (int row = 0; row < (rows != null ? rows.size() : 1); row++) {
            OlapScalarEntity[] rowCells = new OlapScalarEntity[columns.size()];
            for (int col = 0; col < columns.size(); col++) {
                context.assertNotCancelling("SELECT");
                rowCells[col] = evalCell(evalContext, columns.get(col), rows != null ? rows.get(row) : null);
            }
            cells.add(rowCells);
        }
        if (rows != null && axes.get(1).nonEmpty()) {
            for (int row = rows.size() - 1; row >= 0; row--) {
                if (Arrays.stream(cells.get(row)).allMatch(OlapScalarEntity::isEmpty)) {
                    rows.remove(row);
                    cells.remove(row);
                }
            }
        }
        if (axes.getFirst().nonEmpty()) {
            for (int col = columns.size() - 1; col >= 0; col--) {
                int column = col;
                if (cells.stream().allMatch(rowCells -> rowCells[column].isEmpty())) {
                    columns.remove(col);
                    cells.replaceAll(rowCells -> removeAt(rowCells, column));
                }
            }
        }
        return new OlapResMdxSelectDataSet(columns, rows, cells.toArray(OlapScalarEntity[][]::new));
    }

    private static OlapScalarEntity[] removeAt(OlapScalarEntity[] cells, int idx) {
        OlapScalarEntity[] result = new OlapScalarEntity[cells.length - 1];
        System.arraycopy(cells, 0, result, 0, idx);
        System.arraycopy(cells, idx + 1, result, idx, result.length - idx);
        return result;
    }

    /**
     * The measure of the cell's members, aggregated over the facts of the other members.
     */
    static OlapScalarEntity evalCell(OlapEvaluationContext context, OlapTuple column, @Nullable OlapTuple row) {
        OlapCube cube = context.getCube();
        OlapMeasureMember measure = null;
        List<OlapMember> members = new ArrayList<>();
        for (OlapTuple tuple : row != null ? List.of(column, row) : List.of(column)) {
            for (int pos = 0; pos < tuple.getMemberCount(); pos++) {
                OlapMember member = tuple.getMember(pos);
                if (member instanceof OlapMeasureMember measureMember) {
                    measure = measureMember;
                } else {
                    members.add(member);
                }
            }
        }
        if (measure == null) {
            measure = cube.getMeasuresDimension().getMeasureMembers(context.getMemberFilter()).getFirst();
        }
        List<OlapHierarchy> hierarchies = members.stream().map(OlapMember::getHierarchy).toList();
        OlapTuple tupleDef = OlapTupleFactory.instance(context.getTupleDimensionalityCache().get(hierarchies), members.toArray(OlapMember[]::new));
        return cube.getFactManager(measure.getMeasureGroupName()).getMeasureGroup()
                .evalTuple(new N_MdxRequestContext(context), context, tupleDef, measure, null, null, null);
    }
}
