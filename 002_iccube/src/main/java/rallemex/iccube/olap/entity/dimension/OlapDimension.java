/*
 * Models a dimension whose hierarchies are kept in insertion order, with each query filtered by
 * permissions. Hierarchy lists go through the dimension-level check, which is skipped for
 * Measures, and then through the per-hierarchy check. The default time hierarchy and identifier
 * resolution both work from that authorized list.
 */
package rallemex.iccube.olap.entity.dimension;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A dimension of a schema and its hierarchies. A fact-indexing dimension indexes the facts of the
 * measure groups that use it.
 */
public class OlapDimension extends OlapNonScalarEntity implements OlapNameIdentifiable {

    private final String name;
    private final boolean factIndexing;
    /**
     * Protected so subclasses can read it; insertion order decides which hierarchy is first and so
     * the default.
     */
    protected final List<OlapHierarchy> hierarchies = new ArrayList<>();

    public OlapDimension(String name, boolean factIndexing) {
        this.name = name;
        this.factIndexing = factIndexing;
    }

    /**
     * The new hierarchy is appended and returned so the caller can fill it.
     */
    public OlapHierarchy addHierarchy(String hierarchyName, int tupleDimensionalityIndex) {
        OlapHierarchy hierarchy = new OlapHierarchy(this, hierarchyName, tupleDimensionalityIndex);
        hierarchies.add(hierarchy);
        return hierarchy;
    }

    public boolean isMeasures() {
        return false;
    }

    public boolean isFactIndexing() {
        return factIndexing;
    }

    /**
     * A reporting dimension that is shown whatever the measure group.
     */
    public boolean isAlwaysVisibleReporting() {
        return false;
    }

    public boolean isDefaultTimeDimension() {
        return false;
    }

    @Nullable
    public OlapHierarchy getDefaultTimeHierarchy(IOlapDimensionsPermission permissions) {
        // The first authorized hierarchy, or null when none is authorized.
        List<OlapHierarchy> authorized = getHierarchies(permissions);
        return authorized.isEmpty() ? null : authorized.getFirst();
    }

    public List<OlapHierarchy> getHierarchies() {
        // A read-only view that ignores permissions and reflects later additions.
        return Collections.unmodifiableList(hierarchies);
    }

    public List<OlapHierarchy> getHierarchies(IOlapDimensionsPermission permissions) {
        // The Measures dimension skips the dimension check, but its hierarchies still go through
        // the per-hierarchy permissions.
        if (!isMeasures() && !permissions.isDimensionAuthorized(this)) {
            return List.of();
        }
        return getHierarchies(permissions.getDimensionPermissions(this));
    }

    public List<OlapHierarchy> getHierarchies(IOlapDimensionPermission permissions) {
        // Keeps the hierarchies' order.
        return hierarchies.stream().filter(permissions::isHierarchyAuthorized).toList();
    }

    public int getHierarchyCount(IOlapDimensionsPermission permissions) {
        return getHierarchies(permissions).size();
    }

    /**
     * The hierarchy of the measures (the only hierarchy of the Measures dimension).
     */
    public OlapHierarchy getMeasureHierarchy() {
        // Throws NoSuchElementException when the dimension has no hierarchy.
        return hierarchies.getFirst();
    }

    /**
     * Resolves an identifier relative to this dimension: a hierarchy and what follows it, else what
     * the extra hierarchy of this dimension (or the first hierarchy) resolves.
     */
    public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext,
                                                           IOlapDimensionsPermission permissions,
                                                           @Nullable List<OlapHierarchy> extraHierarchies,
                                                           OlapEntityIdentifier id) {
        // Example: for [Year].[2020], if an authorized hierarchy is identified by Year, the rest,
        // [2020], is resolved in it, and a lone [Year] returns the hierarchy itself. Otherwise the
        // whole identifier, first part included, goes to a default hierarchy. That is the first
        // extra hierarchy authorized here, or else the first authorized one.
        List<OlapHierarchy> authorized = getHierarchies(permissions);
        for (OlapHierarchy hierarchy : authorized) {
            if (id.getPart(0).isIdentifying(nameContext, hierarchy)) {
                return id.getPartCount() == 1 ? hierarchy : hierarchy.lookupEntityByMdxIdentifier(nameContext, id.subIdentifier(1));
            }
        }
        OlapHierarchy defaultHierarchy = null;
        if (extraHierarchies != null) {
            defaultHierarchy = extraHierarchies.stream().filter(authorized::contains).findFirst().orElse(null);
        }
        if (defaultHierarchy == null && !authorized.isEmpty()) {
            defaultHierarchy = authorized.getFirst();
        }
        // With no authorized hierarchy the result is the null entity rather than a Java null.
        return defaultHierarchy != null ? defaultHierarchy.lookupEntityByMdxIdentifier(nameContext, id) : OlapNullEntity.INSTANCE;
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return name;
    }

    @Override
    public String getUniqueName(OlapNameContext nameContext) {
        // The name is escaped with CdMdxUtils and put in brackets.
        return "[" + CdMdxUtils.escape(name) + "]";
    }

    @Override
    public String getCaption(Locale locale, OlapNameContext nameContext) {
        return name;
    }

    @Override
    public String getFriendlyTypeName() {
        return "dimension";
    }

    @Override
    public String toString() {
        return getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }
}
