package rallemex.iccube.olap.entity.result.tidy;

import java.util.BitSet;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The NaN substitutes of the empty cells of a numeric column: a tidy numeric column shows a
 * missing value as NaN.
 */
public final class TidyTableColumnNaN {

    private final BitSet emptyRows;

    private TidyTableColumnNaN(BitSet emptyRows) {
        this.emptyRows = emptyRows;
    }

    /**
     * Null when no value is empty or when a value is not a number (a non-numeric column keeps its
     * empty cells).
     */
    @Nullable
    public static TidyTableColumnNaN createNaN(List<?> values) {
        // Row rr maps to bit rr. For [1.0, null, 2.0] only bit 1 is set.
        BitSet emptyRows = new BitSet(values.size());
        for (int rr = 0; rr < values.size(); rr++) {
            Object value = values.get(rr);
            if (value == null) {
                emptyRows.set(rr);
            } else if (!(value instanceof Number)) {
                // Any non-number, even after empty rows were seen, means the column is not
                // numeric, so no substitute is made.
                return null;
            }
        }
        return emptyRows.isEmpty() ? null : new TidyTableColumnNaN(emptyRows);
    }

    /**
     * NaN for a row that was empty, else null.
     */
    @Nullable
    public Double get(int rowIndex) {
        // A row past the last set bit reads as false, so it gives null too.
        return emptyRows.get(rowIndex) ? Double.NaN : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TidyTableColumnNaN nan && emptyRows.equals(nan.emptyRows);
    }

    @Override
    public int hashCode() {
        return emptyRows.hashCode();
    }
}
