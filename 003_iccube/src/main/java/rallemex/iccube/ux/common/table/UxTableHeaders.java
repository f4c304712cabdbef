package rallemex.iccube.ux.common.table;

import rallemex.iccube.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a table: each its name and its label.
 */
public class UxTableHeaders {

    private final List<Column> columns;

    private UxTableHeaders(List<Column> columns) {
        this.columns = columns;
    }

    public static UxTableHeaders create(UxBabylonService babylon, String... names) {
        List<Column> columns = new ArrayList<>();
        for (String name : names) {
            // The caption is the label of the name, or the name itself when it has none.
            columns.add(new Column(name, babylon.getLabel(name)));
        }
        return new UxTableHeaders(columns);
    }

    static UxTableHeaders empty() {
        return new UxTableHeaders(List.of());
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * The index of the column of that name, -1 when there is none.
     */
    public int indexOf(String name) {
        for (int i = 0; i < columns.size(); i++) {
            // Names match exactly, case included; with a duplicated name the first column wins.
            if (columns.get(i).name().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public record Column(String name, String caption) {
    }
}
