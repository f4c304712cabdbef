package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeader;

import java.util.List;

/**
 * A result as a tidy table: the members columns of the rows axis, then one cells column per tuple
 * of the columns axis; every column holds one value per row.
 */
public class OlapResMdxTidyMaterializedTable {
    private final List<OlapResMdxTidyMaterializedTableColumn> columns;
    private final boolean                                     tidyMaxRowCountReached;

    /**
     * tidyMaxRowCountReached: the rows were cut to the request's maximum row count.
     */
    public OlapResMdxTidyMaterializedTable(List<OlapResMdxTidyMaterializedTableColumn> columns, boolean tidyMaxRowCountReached) {
        this.columns = columns;
        this.tidyMaxRowCountReached = tidyMaxRowCountReached;
    }

    public List<OlapResMdxTidyMaterializedTableColumn> getColumns() {
        return columns;
    }

    public int getRowCount() {
        // Every column holds one value per row, so the first column's size is the row count; a
        // table without columns has none.
        return columns.isEmpty() ? 0 : columns.getFirst().size();
    }

    public boolean isTidyMaxRowCountReached() {
        return tidyMaxRowCountReached;
    }

    /**
     * The header lines then one line per row; each column is padded to its widest text and
     * columns are separated by " | ".
     */
    public String prettyPrint() {
        int[] widths = new int[columns.size()];
        for (int cc = 0; cc < widths.length; cc++) {
            widths[cc] = columns.get(cc).prettyPrintMaxWidth(this);
        }
        StringBuilder sb = new StringBuilder();
        // The header lines come in enum declaration order, so SEPARATOR, declared last, ends the
        // header.
        for (OlapResMdxTidyPrettyPrinterHeader header : OlapResMdxTidyPrettyPrinterHeader.values()) {
            boolean separator = header == OlapResMdxTidyPrettyPrinterHeader.SEPARATOR;
            StringBuilder line = new StringBuilder();
            for (int cc = 0; cc < widths.length; cc++) {
                if (cc > 0) {
                    // "-+-" is as wide as " | ", so the separator line lines up with the columns.
                    line.append(separator ? "-+-" : " | ");
                }
                pad(line, columns.get(cc).prettyPrintHeader(header), widths[cc], separator ? '-' : ' ');
            }
            // This drops the padding of the last column. With widths [3, 5] and texts "a", "bc"
            // the line is "a   | bc".
            sb.append(line.toString().stripTrailing()).append('\n');
        }
        int rowCount = getRowCount();
        for (int rr = 0; rr < rowCount; rr++) {
            StringBuilder line = new StringBuilder();
            for (int cc = 0; cc < widths.length; cc++) {
                if (cc > 0) {
                    line.append(" | ");
                }
                pad(line, columns.get(cc).prettyPrint(this, rr), widths[cc], ' ');
            }
            sb.append(line.toString().stripTrailing()).append('\n');
        }
        return sb.toString();
    }

    private static void pad(StringBuilder line, String text, int width, char fill) {
        line.append(text);
        // Text wider than the column is kept whole, never cut; the max avoids a negative repeat
        // count.
        line.append(String.valueOf(fill).repeat(Math.max(0, width - text.length())));
    }
}
