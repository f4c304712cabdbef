/*
 * Backs a members column with a list of caption strings. The type is always CHARACTER with no item
 * type, each row's text is its caption, and the flat form reuses the same list.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeader;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The members of one hierarchy of an axis, one member caption per row (the column is named after
 * the hierarchy).
 */
public class OlapResMdxTidyMaterializedTableMembersColumn extends OlapResMdxTidyMaterializedTableColumn {
    private final List<String> memberCaptions;

    public OlapResMdxTidyMaterializedTableMembersColumn(
            @Nullable String role,
            String name,
            String caption,
            OlapResMdxTidyMaterializedTableColumnAxisInfo axis,
            List<String> memberCaptions) {
        // Fixes the kind to MDX_AXIS_MEMBERS and the type to CHARACTER, whatever the captions
        // hold.
        super(TidyTableClassID.MDX_AXIS_MEMBERS, role, name, caption, OlapScalarEntityTidyType.CHARACTER, null, axis);
        this.memberCaptions = memberCaptions;
    }

    @Override
    public int size() {
        return memberCaptions.size();
    }

    @Override
    public void setNaN() {
        // captions are never empty
    }

    @Override
    public OlapResFlatTidyMaterializedTableColumn<String> toFlat(OlapEngineRequestContext context) {
        // The caption list is passed on, not copied, so the flat column shares it.
        return new OlapResFlatTidyMaterializedTableColumn<>(type, name, caption, memberCaptions);
    }

    @Override
    public String prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader header) {
        return switch (header) {
            // Name "Year" and caption "Calendar" print as "Year[Calendar]"; for members the SB and
            // FS lines hold only their labels.
            case NAME -> this.name + "[" + this.caption + "]";
            case TYPE -> " T: " + this.type;
            case SUB_TYPE -> "SB: ";
            case FORMAT_STRING -> "FS: ";
            // The table pads this to the column width with dashes.
            case SEPARATOR -> "--";
        };
    }

    @Override
    public String prettyPrint(OlapResMdxTidyMaterializedTable table, int rowIndex) {
        return memberCaptions.get(rowIndex);
    }
}
