/*
 * Keeps the measure groups of one cube in the order they are added and answers questions across
 * them. It finds a group by case-insensitive name, tells which dimensions index which groups, and
 * lists the groups a role may see for a dimension. Lookups by measure name first resolve the
 * measure through the cube, then find its group by name.
 */
package rallemex.iccube.olap.facts;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The facts of a cube: one manager per measure group.
 */
public class OlapFactCubeManager {

    private final OlapCube cube;
    private final List<OlapFactMeasureGroupBaseManager> measureGroups = new ArrayList<>();

    public OlapFactCubeManager(OlapCube cube) {
        this.cube = cube;
    }

    public void add(OlapFactMeasureGroupBaseManager measureGroup) {
        measureGroups.add(measureGroup);
    }

    public List<OlapFactMeasureGroupBaseManager> getMeasureGroups() {
        // Returns an unmodifiable snapshot, so the caller does not see groups added later.
        return List.copyOf(measureGroups);
    }

    @Nullable
    public OlapFactMeasureGroupBaseManager lookupMeasureGroup(String measureGroupName) {
        // Linear scan in add order; when two names are equal ignoring case, the group added first
        // wins, and an unknown name gives null.
        for (OlapFactMeasureGroupBaseManager measureGroup : measureGroups) {
            if (OlapCaseInsensitiveName.equals(measureGroup.getName(), measureGroupName)) {
                return measureGroup;
            }
        }
        return null;
    }

    public boolean containsDimension(OlapDimension dimension) {
        return measureGroups.stream().anyMatch(group -> group.getIndexingDimensions().contains(dimension));
    }

    public boolean containsDimension(OlapDimension dimension, String measureGroupName) {
        OlapFactMeasureGroupBaseManager group = lookupMeasureGroup(measureGroupName);
        // False for an unknown group name as well as for a group that the dimension does not
        // index.
        return group != null && group.getIndexingDimensions().contains(dimension);
    }

    /**
     * The dimensions indexing any measure group, in the order of the groups.
     */
    public List<OlapDimension> getIndexingDimensions() {
        // The LinkedHashSet drops repeats but keeps first-seen order: groups indexed by [Time,
        // Product] and [Product, Geo] give [Time, Product, Geo].
        Set<OlapDimension> dimensions = new LinkedHashSet<>();
        measureGroups.forEach(group -> dimensions.addAll(group.getIndexingDimensions()));
        return new ArrayList<>(dimensions);
    }

    /**
     * The dimensions indexing the measure group of the measure; null for an unknown measure.
     */
    @Nullable
    public Collection<OlapDimension> getIndexingDimensions(String measureName) {
        OlapMeasureMember measure = cube.lookupMeasureByName(OlapNameContext.DEFAULT_VALUES, measureName);
        // Null when the cube has no such measure, and also below when its measure group was never
        // added to this manager.
        if (measure == null) {
            return null;
        }
        OlapFactMeasureGroupBaseManager group = lookupMeasureGroup(measure.getMeasureGroupName());
        return group != null ? group.getIndexingDimensions() : null;
    }

    public List<String> getMeasureGroupNames(IOlapCubePermission permissions, OlapDimension dimension) {
        List<String> names = new ArrayList<>();
        for (OlapFactMeasureGroupBaseManager group : measureGroups) {
            // A group is listed only if the role may see it and the dimension indexes it; when
            // none matches, the result is an empty list, not null.
            if (permissions.isMeasureGroupAuthorized(group.getName()) && group.getIndexingDimensions().contains(dimension)) {
                names.add(group.getName());
            }
        }
        return names;
    }

    /**
     * The schema files give no caption to a measure group: its name is its caption.
     */
    public List<String> getMeasureGroupCaptions(Locale locale, IOlapCubePermission permissions, OlapDimension dimension) {
        return getMeasureGroupNames(permissions, dimension);
    }
}
