package rallemex.iccube.olap.schema.stats;

import java.util.Map;
import java.util.TreeMap;

/**
 * The number of member bitmaps of each indexing hierarchy (by index).
 */
public class OlapFactsLevelsBitmapsStats {

    /**
     * The TreeMap keeps entries in ascending hierarchy index order.
     */
    private final Map<Integer, Integer> bitmapCounts = new TreeMap<>();

    public void add(int hierarchyIndex, int bitmapCount) {
        // Repeated adds for one hierarchy sum up, e.g. 3 and then 4 give 7.
        bitmapCounts.merge(hierarchyIndex, bitmapCount, Integer::sum);
    }

    public Map<Integer, Integer> getBitmapCounts() {
        return bitmapCounts;
    }
}
