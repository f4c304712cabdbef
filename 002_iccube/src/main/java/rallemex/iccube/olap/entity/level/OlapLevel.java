/*
 * Represents one level of a hierarchy: it knows its hierarchy and depth and keeps, in insertion
 * order, the members added to it. Its unique name extends the hierarchy's unique name with the
 * escaped level name. Name and caption both return the stored name whatever the locale or name
 * context.
 */
package rallemex.iccube.olap.entity.level;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A level of a hierarchy; depth 0 is the top (the All level when the hierarchy has one).
 */
public class OlapLevel extends OlapNonScalarEntity implements OlapNameIdentifiable {

    private final OlapHierarchy hierarchy;
    private final String name;
    private final int depth;
    private final List<OlapMember> members = new ArrayList<>();

    /**
     * OlapHierarchy.addLevel passes its current level count as depth, so levels number 0, 1, 2
     * from the top.
     */
    public OlapLevel(OlapHierarchy hierarchy, String name, int depth) {
        this.hierarchy = hierarchy;
        this.name = name;
        this.depth = depth;
    }

    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    public int getDepth() {
        return depth;
    }

    public List<OlapMember> getMembers() {
        return Collections.unmodifiableList(members);
    }

    /**
     * Nothing is checked here; OlapHierarchy.register calls this right after adding the member to
     * the hierarchy, which keeps both lists in the same order.
     */
    public void addMember(OlapMember member) {
        members.add(member);
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return name;
    }

    @Override
    public String getUniqueName(OlapNameContext nameContext) {
        // Appends .[name] with brackets escaped by CdMdxUtils, so a ']' in a level name is written
        // so the identifier can be parsed back.
        return hierarchy.getUniqueName(nameContext) + ".[" + CdMdxUtils.escape(name) + "]";
    }

    @Override
    public String getCaption(Locale locale, OlapNameContext nameContext) {
        return name;
    }

    @Override
    public String getFriendlyTypeName() {
        return "level";
    }

    @Override
    public String toString() {
        return getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }
}
