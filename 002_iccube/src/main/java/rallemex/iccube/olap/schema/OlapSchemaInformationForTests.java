package rallemex.iccube.olap.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The row count of each fact page of a schema.
 */
public class OlapSchemaInformationForTests {

    private final Map<String, Integer> rowCounts = new LinkedHashMap<>();

    public void addFactPage(String name, int rowCount) {
        // A name added twice keeps its first position but takes the latest count.
        rowCounts.put(name, rowCount);
    }

    public Map<String, Integer> getRowCounts() {
        return rowCounts;
    }
}
