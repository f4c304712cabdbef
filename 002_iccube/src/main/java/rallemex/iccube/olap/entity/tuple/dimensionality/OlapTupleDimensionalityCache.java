package rallemex.iccube.olap.entity.tuple.dimensionality;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One dimensionality per list of hierarchies, shared by the tuples of a statement.
 */
public class OlapTupleDimensionalityCache {

    private final Map<List<OlapHierarchy>, OlapTupleDimensionality> dimensionalities = new ConcurrentHashMap<>();

    public OlapTupleDimensionality get(List<OlapHierarchy> hierarchies) {
        // Keyed by a copy, so a caller changing its list later cannot alter the map's key; equal
        // lists share one instance.
        return dimensionalities.computeIfAbsent(List.copyOf(hierarchies), OlapTupleDimensionality::new);
    }
}
