/*
 * Builds the table a console reply shows. create sorts and pages a copy of the given rows by the
 * options and keeps the full row count. asFileWrapper writes the kept rows, under the column
 * labels, as CSV. Rows are held in unmodifiable copies, so the table does not follow later changes
 * to the caller's list.
 */
package rallemex.iccube.ux.common.table;

import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxFileWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A table of the console: its columns and the rows of the page the options ask for (all of them
 * without options), with the count of rows before paging.
 */
public class UxTable {

    @Nullable
    private final UxTableOptions options;

    private final UxTableHeaders headers;

    private final List<UxTableRow> rows;

    /**
     * Counts all rows given to create, before paging: for example, 250 rows with offset 200 and
     * page size 100 keep rows 200 to 249, and this stays 250.
     */
    private final int totalRowCount;

    private UxTable(@Nullable UxTableOptions options, UxTableHeaders headers, List<UxTableRow> rows, int totalRowCount) {
        this.options = options;
        this.headers = headers;
        this.rows = rows;
        this.totalRowCount = totalRowCount;
    }

    public static UxTable empty() {
        return new UxTable(null, UxTableHeaders.empty(), List.of(), 0);
    }

    /**
     * @param options the sort and page to apply; null keeps every row in its order
     */
    public static UxTable create(@Nullable UxTableOptions options, UxTableHeaders headers, List<UxTableRow> rows) {
        if (options == null) {
            // With no options nothing is sorted or paged, so the total equals the number of rows
            // kept.
            return new UxTable(null, headers, List.copyOf(rows), rows.size());
        }
        List<UxTableRow> sorted = new ArrayList<>(rows);
        String sortColumn = options.getSortColumn();
        // An absent or unknown column name gives -1, which skips sorting and keeps the input
        // order.
        int column = sortColumn != null ? headers.indexOf(sortColumn) : -1;
        if (column >= 0) {
            // Cells compare ignoring case, with null cells first; a cell past the end of a short
            // row also counts as null. Reversing the comparator for descending puts those nulls
            // last. List.sort is stable, so equal cells keep their input order.
            Comparator<UxTableRow> comparator = Comparator.comparing(row -> row.getCell(column), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
            sorted.sort(options.isSortAscending() ? comparator : comparator.reversed());
        }
        int offset = options.getOffset() != null ? options.getOffset() : 0;
        // An offset past the end gives an empty page rather than an error.
        int from = Math.min(offset, sorted.size());
        int to = options.getPageSize() != null ? Math.min(sorted.size(), from + options.getPageSize()) : sorted.size();
        return new UxTable(options, headers, List.copyOf(sorted.subList(from, to)), rows.size());
    }

    @Nullable
    public UxTableOptions getOptions() {
        return options;
    }

    public UxTableHeaders getHeaders() {
        return headers;
    }

    public List<UxTableRow> getRows() {
        return rows;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    /**
     * The table as a CSV file (UTF-8, RFC 4180): a line of column labels, then a line per row.
     */
    public UxFileWrapper asFileWrapper(UxQueryContext queryContext) {
        StringBuilder csv = new StringBuilder();
        List<String> captions = new ArrayList<>();
        for (UxTableHeaders.Column column : headers.getColumns()) {
            captions.add(column.caption());
        }
        appendCsvLine(csv, captions);
        for (UxTableRow row : rows) {
            appendCsvLine(csv, row.getCells());
        }
        return new UxFileWrapper(UxFileWrapper.CSV_CONTENT_TYPE, csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void appendCsvLine(StringBuilder csv, List<String> cells) {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                csv.append(',');
            }
            String cell = cells.get(i);
            if (cell == null) {
                continue;
            }
            // A cell holding a comma, quote or line break is quoted, with inner quotes doubled:
            // a"b becomes "a""b". A null cell leaves its field empty.
            if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
                csv.append('"').append(cell.replace("\"", "\"\"")).append('"');
            } else {
                csv.append(cell);
            }
        }
        csv.append("\r\n");
    }
}
