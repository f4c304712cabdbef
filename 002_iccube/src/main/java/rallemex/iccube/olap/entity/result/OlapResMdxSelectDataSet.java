/*
 * Holds a SELECT's result as copied lists of column and row tuples plus a cell grid indexed row
 * first, then column. toTidyTable flattens it into one table. For the rows axis it builds one
 * caption column per member position of the row tuples, and for the columns axis one cells column
 * per column tuple. Both are cut to the request's maximum row count, and the table is flagged when
 * rows were dropped.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTable;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableCellsColumn;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableCellsPage;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableColumn;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableColumnAxisInfo;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableMembersColumn;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

/**
 * The result of a SELECT: the tuples of its columns (axis 0) and of its rows (axis 1, one empty
 * row without it), and a cell per row and column.
 */
public class OlapResMdxSelectDataSet extends OlapResStatementDataSet {

    private final List<OlapTuple> columns;
    @Nullable
    private final List<OlapTuple> rows;
    private final OlapScalarEntity[][] cells;

    public OlapResMdxSelectDataSet(List<OlapTuple> columns, @Nullable List<OlapTuple> rows, OlapScalarEntity[][] cells) {
        this.columns = List.copyOf(columns);
        // A null rows list, meaning no rows axis, stays null so toTidyTable can leave out member
        // columns; getRows returns an empty list for it.
        this.rows = rows != null ? List.copyOf(rows) : null;
        this.cells = cells;
    }

    public List<OlapTuple> getColumns() {
        return columns;
    }

    public List<OlapTuple> getRows() {
        return rows != null ? rows : List.of();
    }

    public OlapScalarEntity getCell(int row, int column) {
        // Row first, then column; without a rows axis the single row is 0, and an index outside
        // the grid throws ArrayIndexOutOfBoundsException.
        return cells[row][column];
    }

    private static String caption(OlapTuple tuple, Locale locale) {
        // Joins the captions of the tuple's members with " / ": a tuple of 2024 and Sales gives
        // "2024 / Sales".
        return IntStream.range(0, tuple.getMemberCount())
                .mapToObj(pos -> tuple.getMember(pos).getCaption(locale, OlapNameContext.DEFAULT_VALUES)).collect(Collectors.joining(" / "));
    }

    /**
     * The tidy table: a column of member captions per hierarchy of the rows, then a column of
     * cells per column tuple; at most the request's tidy row count of rows.
     */
    public OlapResMdxTidyMaterializedTable toTidyTable(OlapEngineRequestContext context) {
        // The user's locale, with English when the user has none.
        Locale locale = context.getUser().getLocale() != null ? context.getUser().getLocale() : Locale.ENGLISH;
        Integer maxRows = context.getTidyMaxRowCount();
        // The row count follows the cell grid: with 500 cell rows and a maximum of 100 it is 100,
        // and with no maximum all 500 are kept.
        int rowCount = maxRows != null ? Math.min(cells.length, maxRows) : cells.length;
        List<OlapResMdxTidyMaterializedTableColumn> tidy = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            OlapResMdxTidyMaterializedTableColumnAxisInfo axis = new OlapResMdxTidyMaterializedTableColumnAxisInfo(1);
            // The hierarchies come from the first row tuple, so every row tuple is read at the
            // same positions and the rows list needs at least rowCount tuples.
            for (int pos = 0; pos < rows.getFirst().getMemberCount(); pos++) {
                OlapHierarchy hierarchy = rows.getFirst().getMember(pos).getHierarchy();
                List<String> captions = new ArrayList<>();
                for (int row = 0; row < rowCount; row++) {
                    OlapMember member = rows.get(row).getMember(pos);
                    captions.add(member.getCaption(locale, OlapNameContext.DEFAULT_VALUES));
                }
                tidy.add(new OlapResMdxTidyMaterializedTableMembersColumn(null, hierarchy.getUniqueName(OlapNameContext.DEFAULT_VALUES),
                        hierarchy.getCaption(locale, OlapNameContext.DEFAULT_VALUES), axis, captions));
            }
        }
        // Axis 0 marks the cell columns, as axis 1 marked the member columns above.
        OlapResMdxTidyMaterializedTableColumnAxisInfo axis = new OlapResMdxTidyMaterializedTableColumnAxisInfo(0);
        for (int col = 0; col < columns.size(); col++) {
            ArrayList<Object> values = new ArrayList<>();
            for (int row = 0; row < rowCount; row++) {
                // Raw cell values are taken, not formatted ones, and only for the first rowCount
                // rows.
                values.add(cells[row][col].getValue());
            }
            OlapTuple tuple = columns.get(col);
            String name = tuple.toString();
            String caption = caption(tuple, locale);
            // One page per column tuple holds all its kept values; the page's other fields are
            // left null.
            OlapResMdxTidyMaterializedTableCellsPage page = new OlapResMdxTidyMaterializedTableCellsPage(name, caption, values, null, null, null, null);
            tidy.add(new OlapResMdxTidyMaterializedTableCellsColumn(null, name, caption, axis, col, null, null, null, new OlapResMdxTidyMaterializedTableCellsPage[]{page}));
        }
        // The flag is true only when the maximum cut rows off, for example 100 < 500.
        return new OlapResMdxTidyMaterializedTable(tidy, rowCount < cells.length);
    }
}
