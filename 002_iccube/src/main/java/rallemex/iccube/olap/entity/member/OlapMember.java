/*
 * Represents a node of a hierarchy's member tree: each member holds its level, optional parent,
 * name, key and index within the hierarchy, and lists its children. Creating a member with a
 * parent links it into that parent's children at once, so the tree grows just by creating members
 * top down. Unique names are built recursively up the parent chain to the hierarchy. A member is
 * the All member only when it is the very object the hierarchy recorded as such.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A member of a hierarchy; its index numbers it within its hierarchy (the fact bitmaps are kept by
 * hierarchy index and member index).
 */
public class OlapMember extends OlapNonScalarEntity implements OlapNameIdentifiable {

    private final OlapLevel level;
    @Nullable
    private final OlapMember parent;
    private final String name;
    private final String key;
    private final int index;
    private final List<OlapMember> children = new ArrayList<>();

    public OlapMember(OlapLevel level, @Nullable OlapMember parent, String name, String key, int index) {
        this.level = level;
        this.parent = parent;
        this.name = name;
        this.key = key;
        this.index = index;
        // The constructor only links the tree; adding the member to the hierarchy and the level is
        // left to OlapHierarchy.addMember or register.
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public OlapLevel getLevel() {
        return level;
    }

    public OlapHierarchy getHierarchy() {
        return level.getHierarchy();
    }

    @Nullable
    public OlapMember getParent() {
        return parent;
    }

    public List<OlapMember> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public String getKey() {
        return key;
    }

    /**
     * The position of the member in its hierarchy.
     */
    public int getIndex() {
        // Fixed at creation; OlapHierarchy.register accepts the member only when this equals the
        // hierarchy's member count at that moment.
        return index;
    }

    public boolean isAll() {
        // Identity comparison, so this is false in any hierarchy without an All member.
        return getHierarchy().getAllMember() == this;
    }

    public boolean isCalculated() {
        return false;
    }

    public boolean isMeasure() {
        return false;
    }

    /**
     * True when the member is this one or one of its descendants.
     */
    public boolean isSelfOrDescendantOf(OlapMember ancestor) {
        // Walks up from this member, so a member counts as its own descendant: with France under
        // Europe, France.isSelfOrDescendantOf(Europe) is true and the reverse is false.
        for (OlapMember member = this; member != null; member = member.parent) {
            if (member == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return name;
    }

    @Override
    public String getUniqueName(OlapNameContext nameContext) {
        // Root members start from the hierarchy's unique name, so France under a root Europe gives
        // the hierarchy name then .[Europe].[France], with one recursive call per ancestor.
        String prefix = parent != null ? parent.getUniqueName(nameContext) : getHierarchy().getUniqueName(nameContext);
        return prefix + ".[" + CdMdxUtils.escape(name) + "]";
    }

    @Override
    public String getCaption(Locale locale, OlapNameContext nameContext) {
        return name;
    }

    @Override
    public String getFriendlyTypeName() {
        return "member";
    }

    @Override
    public String toString() {
        return getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }
}
