package rallemex.iccube.olap.schema;

import java.util.Set;

/**
 * The hierarchies (by index) whose member bitmaps a dump of the fact index writes.
 */
public record OlapSchemaDumpIndexHierarchies(Set<Integer> hierarchyIndexes) {
}
