/*
 * Defines the common shape of a tidy-table column. Fixed metadata is set once in the constructor:
 * kind, optional role, name, caption, type, item type and source axis. Subclasses supply the
 * per-row behaviour. OlapResMdxTidyMaterializedTable calls prettyPrintMaxWidth, prettyPrintHeader
 * and prettyPrint to lay out text, and toFlat turns a column into its written-out form.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeader;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import org.jetbrains.annotations.Nullable;

/**
 * A column of a tidy table: one value per row of the table.
 */
public abstract class OlapResMdxTidyMaterializedTableColumn {
    protected final TidyTableClassID                              classID;
    @Nullable
    protected final String                                        role;
    protected final String                                        name;
    protected final String                                        caption;
    protected final OlapScalarEntityTidyType                      type;
    /**
     * The type of the items of a LIST column, else null.
     */
    @Nullable
    protected final OlapScalarEntityTidyType                      typeParam;
    protected final OlapResMdxTidyMaterializedTableColumnAxisInfo axis;

    protected OlapResMdxTidyMaterializedTableColumn(
            TidyTableClassID classID,
            @Nullable String role,
            String name,
            String caption,
            OlapScalarEntityTidyType type,
            @Nullable OlapScalarEntityTidyType typeParam,
            OlapResMdxTidyMaterializedTableColumnAxisInfo axis) {
        this.classID = classID;
        this.role = role;
        this.name = name;
        this.caption = caption;
        this.type = type;
        this.typeParam = typeParam;
        this.axis = axis;
    }

    public TidyTableClassID getClassID() {
        return classID;
    }

    @Nullable
    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public OlapScalarEntityTidyType getType() {
        return type;
    }

    @Nullable
    public OlapScalarEntityTidyType getTypeParam() {
        return typeParam;
    }

    public OlapResMdxTidyMaterializedTableColumnAxisInfo getAxis() {
        return axis;
    }

    /**
     * The number of rows.
     */
    public abstract int size();

    /**
     * Shows the empty cells of a numeric column as NaN from now on.
     */
    public abstract void setNaN();

    /**
     * The column as it is written out, one value per row.
     */
    public abstract OlapResFlatTidyMaterializedTableColumn<?> toFlat(OlapEngineRequestContext context);

    /**
     * Returns the text of one header line; the table pads it to the column width, filling with '-'
     * on the SEPARATOR line.
     */
    public abstract String prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader header);

    /**
     * rowIndex runs from 0 to the table's row count minus one.
     */
    public abstract String prettyPrint(OlapResMdxTidyMaterializedTable table, int rowIndex);

    /**
     * The widest of the header lines and of the rows' texts.
     */
    public int prettyPrintMaxWidth(OlapResMdxTidyMaterializedTable table) {
        // The SEPARATOR header is left out, since its text is padded with dashes to whatever width
        // the other lines set.
        int max = 0;
        max = Math.max(max, prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.NAME).length());
        max = Math.max(max, prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.TYPE).length());
        max = Math.max(max, prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.SUB_TYPE).length());
        max = Math.max(max, prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.FORMAT_STRING).length());
        // The table takes its row count from the first column's size, so every column must hold at
        // least that many rows.
        int rowCount = table.getRowCount();
        for (int rr = 0; rr < rowCount; rr++) {
            // For example, a NAME header "Year[Year]" of 10 characters with rows "2021" and "2022"
            // gives a width of 10.
            max = Math.max(max, prettyPrint(table, rr).length());
        }
        return max;
    }
}
