/*
 * Builds the Measures dimension as one hierarchy holding one level, and adds each measure to that
 * level as a member whose index is the hierarchy's current member count. Measures are listed by
 * walking that level's members in insertion order, optionally through a member filter. Lookup by
 * name scans that same unfiltered listing.
 */
package rallemex.iccube.olap.entity.dimension;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The Measures dimension: one hierarchy, one level, one member per measure.
 */
public class OlapMeasuresDimension extends OlapDimension {

    public static final String NAME = "Measures";

    private final OlapLevel measuresLevel;

    public OlapMeasuresDimension(int tupleDimensionalityIndex) {
        // The hierarchy is created before its level, so the Measures level is the hierarchy's
        // first level and gets depth 0.
        super(NAME, false);
        OlapHierarchy hierarchy = addHierarchy(NAME, tupleDimensionalityIndex);
        measuresLevel = hierarchy.addLevel(NAME);
    }

    public OlapMeasureMember addMeasure(String name, String measureGroupName, OlapAggregationType aggregationType, int columnIndex) {
        OlapHierarchy hierarchy = getMeasureHierarchy();
        // Taking the index from getMemberCount meets register's rule that the index is the next
        // one: with three measures already added, the new one gets index 3, and register then also
        // adds it to measuresLevel.
        OlapMeasureMember measure = new OlapMeasureMember(measuresLevel, name, hierarchy.getMemberCount(), measureGroupName, aggregationType, columnIndex);
        hierarchy.register(measure);
        return measure;
    }

    @Override
    public boolean isMeasures() {
        return true;
    }

    /**
     * @param filter the members the caller may see; null for all
     */
    public List<OlapMeasureMember> getMeasureMembers(@Nullable OlapMemberFilter filter) {
        List<OlapMeasureMember> measures = new ArrayList<>();
        for (OlapMember member : measuresLevel.getMembers()) {
            // Members of the level that are not OlapMeasureMember are skipped, and the filter is
            // asked only about measures.
            if (member instanceof OlapMeasureMember measure && (filter == null || filter.accept(measure))) {
                measures.add(measure);
            }
        }
        return measures;
    }

    @Nullable
    public OlapMeasureMember unfilteredLookupMeasureByName(OlapNameContext nameContext, String name) {
        // Linear scan with no filter, so permissions are not applied; names compare through
        // OlapCaseInsensitiveName, the first match wins and null means no match.
        for (OlapMeasureMember measure : getMeasureMembers(null)) {
            if (OlapCaseInsensitiveName.equals(measure.getName(nameContext), name)) {
                return measure;
            }
        }
        return null;
    }

    /**
     * The measures of a schema are its own: a new schema's measures hierarchy takes the given
     * index.
     */
    public void resetForSchema(OlapSchema schema, int nextDimensionIndexOffset, int nextHierarchyIndexOffset) {
        // Only the hierarchy's index is renumbered; the level and the measures already added stay
        // as they are.
        getMeasureHierarchy().resetTupleDimensionalityIndex(nextHierarchyIndexOffset);
    }
}
