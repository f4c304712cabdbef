package rallemex.iccube.olap.entity.hierarchy;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A hierarchy of a dimension: its levels and its members. Its tuple dimensionality index numbers it
 * within the schema (the fact pages keep their bitmaps by this index).
 */
public class OlapHierarchy extends OlapNonScalarEntity implements OlapNameIdentifiable {

    private final OlapDimension dimension;
    private final String name;
    /**
     * Not final because resetTupleDimensionalityIndex can renumber the hierarchy after it is
     * built.
     */
    private int tupleDimensionalityIndex;
    private final List<OlapLevel> levels = new ArrayList<>();
    /**
     * Members of every level, in registration order. A member's index is its position here, so
     * getMember(index) returns it.
     */
    private final List<OlapMember> members = new ArrayList<>();
    @Nullable
    private OlapMember allMember;

    public OlapHierarchy(OlapDimension dimension, String name, int tupleDimensionalityIndex) {
        this.dimension = dimension;
        this.name = name;
        this.tupleDimensionalityIndex = tupleDimensionalityIndex;
    }

    public OlapDimension getDimension() {
        return dimension;
    }

    public int getTupleDimensionalityIndex() {
        return tupleDimensionalityIndex;
    }

    public void resetTupleDimensionalityIndex(int index) {
        this.tupleDimensionalityIndex = index;
    }

    public OlapLevel addLevel(String levelName) {
        // The new level's depth is the number of levels already added, so levels must be added
        // from the top down.
        OlapLevel level = new OlapLevel(this, levelName, levels.size());
        levels.add(level);
        return level;
    }

    /**
     * Creates a member of the level, child of the parent.
     */
    public OlapMember addMember(OlapLevel level, @Nullable OlapMember parent, String memberName, String key) {
        // The index is the next free position. The link to the parent is made by the OlapMember
        // constructor.
        OlapMember member = new OlapMember(level, parent, memberName, key, members.size());
        register(member);
        return member;
    }

    /**
     * Registers a member created by the caller (e.g. a measure); its index must be the next one.
     */
    public void register(OlapMember member) {
        // Keeps the rule that getMember(i) returns the member whose index is i. A member built
        // from a stale count fails here, for example two measures created before either is
        // registered.
        if (member.getIndex() != members.size()) {
            throw new IllegalStateException("internal error: member index [" + member.getIndex() + "] of " + this);
        }
        members.add(member);
        // Also adds the member to its level, so each level's list follows registration order.
        member.getLevel().addMember(member);
    }

    /**
     * isAll compares against this member by identity, and getRootMembers returns it as the only
     * root.
     */
    public void setAllMember(OlapMember allMember) {
        this.allMember = allMember;
    }

    @Nullable
    public OlapMember getAllMember() {
        return allMember;
    }

    public List<OlapLevel> getLevels() {
        return Collections.unmodifiableList(levels);
    }

    public List<OlapLevel> getLevels(IOlapHierarchyPermission permissions) {
        return levels.stream().filter(permissions::isLevelAuthorized).toList();
    }

    public List<OlapMember> getMembers() {
        return Collections.unmodifiableList(members);
    }

    public OlapMember getMember(int index) {
        return members.get(index);
    }

    public int getMemberCount() {
        return members.size();
    }

    /**
     * The members at the top of the hierarchy: the All member, or the members of the first level.
     */
    public List<OlapMember> getRootMembers() {
        // With no All member and no level the list is empty.
        return allMember != null ? List.of(allMember) : levels.isEmpty() ? List.of() : levels.getFirst().getMembers();
    }

    /**
     * Resolves an identifier relative to this hierarchy: a level ([Country]), a member of a level
     * ([Country].[France]), a member path ([All].[Europe].[France]), a member by its unique name
     * ([France]) or by its key (&[FR]).
     */
    public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier id) {
        // Resolution order: level names first, then a path from the root members, then any member
        // by name or key. The first match at each step wins, so a level named like a member hides
        // that member.
        OlapEntityIdentifierPart first = id.getPart(0);
        for (OlapLevel level : levels) {
            if (first.isIdentifying(nameContext, level)) {
                if (id.getPartCount() == 1) {
                    return level;
                }
                // Example: [Country].[France] looks for France only among the members of the
                // Country level.
                return lookupPath(nameContext, level.getMembers(), id.subIdentifier(1));
            }
        }
        // Example: [All].[Europe].[France] starts at the All member and walks down its children.
        OlapNonScalarEntity entity = lookupPath(nameContext, getRootMembers(), id);
        if (!entity.isMdxNull()) {
            return entity;
        }
        // a member known by a name (or key) unique in the hierarchy starts the path
        for (OlapMember member : members) {
            if (matches(nameContext, first, member)) {
                // Example: [France].[Paris] finds France anywhere in index order, then looks for
                // Paris among its children.
                return id.getPartCount() == 1 ? member : lookupPath(nameContext, member.getChildren(), id.subIdentifier(1));
            }
        }
        // Nothing matched: the result is the null entity, never Java null.
        return OlapNullEntity.INSTANCE;
    }

    private static OlapNonScalarEntity lookupPath(OlapNameContext nameContext, List<OlapMember> candidates, OlapEntityIdentifier path) {
        // Each part is matched only among the children of the previous match. An empty path gives
        // the null entity.
        OlapMember found = null;
        for (int idx = 0; idx < path.getPartCount(); idx++) {
            found = null;
            for (OlapMember candidate : candidates) {
                if (matches(nameContext, path.getPart(idx), candidate)) {
                    found = candidate;
                    break;
                }
            }
            if (found == null) {
                return OlapNullEntity.INSTANCE;
            }
            candidates = found.getChildren();
        }
        return found != null ? found : OlapNullEntity.INSTANCE;
    }

    private static boolean matches(OlapNameContext nameContext, OlapEntityIdentifierPart part, OlapMember member) {
        // Keys compare exactly, so case matters. Names compare case-insensitively through
        // isIdentifying.
        return part.isKey() ? part.asName().equals(member.getKey()) : part.isIdentifying(nameContext, member);
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return name;
    }

    @Override
    public String getUniqueName(OlapNameContext nameContext) {
        return dimension.getUniqueName(nameContext) + ".[" + CdMdxUtils.escape(name) + "]";
    }

    @Override
    public String getCaption(Locale locale, OlapNameContext nameContext) {
        return name;
    }

    @Override
    public String getFriendlyTypeName() {
        return "hierarchy";
    }

    @Override
    public String toString() {
        return getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }
}
