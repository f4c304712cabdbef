package rallemex.iccube.ux.common.table;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A row of a table: its cells, in the order of the columns.
 */
public class UxTableRow {

    private final List<String> cells;

    /**
     * The last cell is shown as preformatted text (kept as is, e.g. a URL or a version).
     */
    private final boolean preValue;

    private UxTableRow(List<String> cells, boolean preValue) {
        this.cells = cells;
        this.preValue = preValue;
    }

    /**
     * A property row: its name, and its value shown as preformatted text.
     */
    public static UxTableRow createAsPreValue(String key, @Nullable String value) {
        // Arrays.asList keeps a null value, which List.of would reject; the list is fixed-size.
        return new UxTableRow(Arrays.asList(key, value), true);
    }

    public List<String> getCells() {
        return cells;
    }

    @Nullable
    public String getCell(int index) {
        // An index past the last cell gives null rather than failing, so sorting on a column a
        // short row lacks still works.
        return index < cells.size() ? cells.get(index) : null;
    }

    public boolean isPreValue() {
        return preValue;
    }
}
