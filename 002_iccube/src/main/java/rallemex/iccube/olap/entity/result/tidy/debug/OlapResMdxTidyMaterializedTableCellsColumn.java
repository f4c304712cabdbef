/*
 * Holds one column of MDX cell results in a materialized tidy table. The first page's values,
 * errors, formatted values and colors are unpacked into fields, and any later pages are kept in an
 * array that only the debug printers and the assert helpers read. toFlat turns the first page into
 * a flat column: error rows become "code  description" strings, and list or array values are cut
 * to a per-request item limit. setNaN builds a NaN view once, which getValue consults for null
 * entries, and passes the call on to each later page. The assert methods compare this column with
 * another column or with expected arrays and report mismatches through OlapResMdxTidyUtils.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.TidyTableColumnNaN;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeader;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeaderValue;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableCellsColumn extends OlapResMdxTidyMaterializedTableColumn {
    private final int                                            tupleIdx;

    /**
     * Row values of the first page. Its size is the row count used by size(), toFlat and every
     * assert helper.
     */
    private final ArrayList<Object>                              values;
    /**
     * Built by setNaN and read by getValue only for rows whose entry in values is null, so
     * non-null values always take priority.
     */
    @Nullable
    private       TidyTableColumnNaN                             valuesN;

    /**
     * Per-row errors of the first page, or null when it has none. A null entry means that row
     * holds a value rather than an error.
     */
    @Nullable
    private final List<OlapResMdxTidyMaterializedTableCellError> errors;
    @Nullable
    private final List<String>                                   formattedValues;
    @Nullable
    private final List<String>                                   backColors;
    @Nullable
    private final List<String>                                   foreColors;
    @Nullable
    private final String                                         fs;
    @Nullable
    private final String                                         color;
    @Nullable
    private final String[]                                       colors;

    /**
     * Pages after the first, or null rather than empty when only one page was passed, so each
     * reader must check for null first.
     */
    @Nullable
    private final OlapResMdxTidyMaterializedTableCellsPage[]     pages;

    public OlapResMdxTidyMaterializedTableCellsColumn(
            @Nullable String role,
            String name,
            String caption,
            OlapResMdxTidyMaterializedTableColumnAxisInfo axis,
            int tupleIdx,
            @Nullable String fs,
            @Nullable String color,
            @Nullable String[] colors,
            OlapResMdxTidyMaterializedTableCellsPage[] pages) {
        // Type and type parameter come from pages[0], so the array must hold at least one page or
        // this throws ArrayIndexOutOfBoundsException.
        super(TidyTableClassID.MDX_CELLS, role, name, caption, pages[0].getType(), pages[0].getTypeParam(), axis);
        this.tupleIdx = tupleIdx;
        this.fs = fs;
        this.color = color;
        this.colors = colors;
        this.values = pages[0].getValues();
        this.errors = pages[0].getErrors();
        this.formattedValues = pages[0].getFormattedValues();
        this.backColors = pages[0].getBackColors();
        this.foreColors = pages[0].getForeColors();

        // The copy starts at index 1 because page 0 is already unpacked into this column's fields.
        // For example, three pages passed in leave a two-element pages array.
        if (pages.length > 1) {
            this.pages = Arrays.copyOfRange(pages, 1, pages.length);
        } else {
            this.pages = null;
        }
    }

    /**
     * Only the first page is flattened; later pages are not included in the flat column.
     */
    public OlapResFlatTidyMaterializedTableColumn<?> toFlat(OlapEngineRequestContext context) {
        OlapScalarEntityTidyType fType = getType();
        ArrayList<Object> fValues = new ArrayList<>();

        int rowCount = this.values.size();
        for (int rr = 0; rr < rowCount; rr++) {
            OlapResMdxTidyMaterializedTableCellError error = getError(rr);
            if (error != null) {
                // An error row puts a string into the column, so any type other than CHARACTER
                // widens to MIXED. For example, a numeric column with one error row becomes MIXED,
                // while a CHARACTER column keeps its type.
                if (fType != OlapScalarEntityTidyType.CHARACTER) {
                    fType = OlapScalarEntityTidyType.MIXED;
                }
                // Error rows carry the code and the description joined by two spaces, unlike
                // prettyPrint, which shows the code alone.
                String value = error.getErrorCode() + "  " + error.getErrorDescription();
                fValues.add(value);
            } else {
                Object value = limitItems(context, getValue(rr));
                fValues.add(value);
            }
        }

        // The flat column takes fType after the loop, which reflects whether any row held an
        // error.
        return new OlapResFlatTidyMaterializedTableColumn<>(fType, getName(), getCaption(), fValues);
    }

    /**
     * Returns the value unchanged when it is null, when no limit is set, or when the limit is
     * negative. Otherwise lists and arrays longer than the limit are shortened, and the context is
     * flagged as truncated.
     */
    private static Object limitItems(OlapEngineRequestContext context, @Nullable Object value) {
        Integer listMaxItemCount = context.getTidyMaxListCount();
        if (value == null || listMaxItemCount == null || listMaxItemCount < 0) {
            return value;
        }
        if (value instanceof List<?> valueL) {
            if (valueL.size() <= listMaxItemCount) {
                return value;
            }
            context.setTidyListTruncated();
            // The sublist is copied into a new ArrayList so the result is not a view backed by the
            // original list. For example, a limit of 3 on a five-item list returns its first three
            // items.
            return new ArrayList<>(valueL.subList(0, listMaxItemCount));
        }
        Class<?> valueC = value.getClass();
        if (valueC.isArray()) {
            int size = Array.getLength(value);
            if (size <= listMaxItemCount) {
                return value;
            }
            context.setTidyListTruncated();
            // Building the array from the component type keeps primitive arrays primitive, and
            // System.arraycopy works for both kinds. For example, an int[10] with a limit of 4
            // becomes an int[4] holding the first four ints.
            Object truncated = Array.newInstance(valueC.getComponentType(), listMaxItemCount);
            System.arraycopy(value, 0, truncated, 0, listMaxItemCount);
            return truncated;
        }
        // Scalars and other non-collection values are never truncated.
        return value;
    }

    @Override
    public void setNaN() {
        // The null check builds the NaN view only once across repeated calls, but each page's
        // setNaN is still called every time.
        if (this.valuesN == null) {
            this.valuesN = TidyTableColumnNaN.createNaN(this.values);
        }
        if (this.pages != null) {
            for (OlapResMdxTidyMaterializedTableCellsPage page : this.pages) {
                page.setNaN();
            }
        }
    }

    @Override
    public int size() {
        return values.size();
    }

    public int getPageCount() {
        // Counts only the pages after the first, so a column built from a single page reports 0.
        return this.pages != null ? this.pages.length : 0;
    }

    @Nullable
    public Object getValue(int rowIndex) {
        Object value = this.values.get(rowIndex);
        // Only null entries fall back to the NaN view, and only after setNaN has run; before that,
        // null is returned as is.
        if (value == null && this.valuesN != null) {
            return this.valuesN.get(rowIndex);
        }
        return value;
    }


    @Nullable
    public OlapResMdxTidyMaterializedTableCellError getError(int rowIndex) {
        // Returns null both when the page has no error list and when this row's entry is empty.
        if (errors != null) {
            OlapResMdxTidyMaterializedTableCellError error = this.errors.get(rowIndex);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    @Nullable
    public String getErrorCode(int rowIndex) {
        OlapResMdxTidyMaterializedTableCellError error = getError(rowIndex);
        if (error != null) {
            return error.getErrorCode();
        }
        return null;
    }

    @Nullable
    public String getErrorDescription(int rowIndex) {
        OlapResMdxTidyMaterializedTableCellError error = getError(rowIndex);
        if (error != null) {
            return error.getErrorDescription();
        }
        return null;
    }

    @Nullable
    public String getFormattedValue(int rowIndex) {
        if (this.formattedValues != null) {
            return this.formattedValues.get(rowIndex);
        }
        return null;
    }

    /**
     * The width is the longest of the four header lines and every printed row. The loop runs over
     * the table's row count rather than this column's own size.
     */
    @Override
    public int prettyPrintMaxWidth(OlapResMdxTidyMaterializedTable table) {
        int max = 0;
        max = Math.max(max, prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.NAME).length());
        max = Math.max(max, prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.TYPE).length());
        max = Math.max(max, prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.SUB_TYPE).length());
        max = Math.max(max, prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.FORMAT_STRING).length());
        int rowCount = table.getRowCount();
        for (int rr = 0; rr < rowCount; rr++) {
            max = Math.max(max, prettyPrint(table, rr).length());
        }
        return max;
    }

    @Override
    public String prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader header) {
        switch (header) {
            case NAME:
                // The lambda maps index 0 to this column and index k to pages[k-1], matching the
                // order in which the helper below asks for them.
                return prettyPrintHeader((page) -> {
                    if (page == 0) {
                        return this.name + "[" + this.caption + "]";
                    } else {
                        OlapResMdxTidyMaterializedTableCellsPage p = this.pages[page - 1];
                        return p.getName() + "[" + p.getCaption() + "]";
                    }
                });
            case TYPE:
                return " T: " + prettyPrintHeader((page) -> {
                    if (page == 0) {
                        return this.type.toString();
                    } else {
                        OlapResMdxTidyMaterializedTableCellsPage p = this.pages[page - 1];
                        return p.getType().toString();
                    }
                });
            case SUB_TYPE:
                return "SB: " + prettyPrintHeader((page) -> {
                    if (page == 0) {
                        return this.typeParam != null ? this.typeParam.toString() : "";
                    } else {
                        OlapResMdxTidyMaterializedTableCellsPage p = this.pages[page - 1];
                        return p.getTypeParam() != null ? p.getTypeParam().toString() : "";
                    }
                });
            case FORMAT_STRING:
                // The format string line shows only this column's own value, with no per-page
                // list.
                return "FS: " + (this.fs != null ? this.fs : "");
            case SEPARATOR:
                return "--";
            default:
                return "";
        }
    }

    /**
     * Starts with the column's own text and appends the pages' texts as " ( a, b )" only when
     * pages exist. For example, with two extra pages the name line reads "n[c] ( p1[x], p2[y] )".
     */
    private String prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeaderValue value) {
        StringBuilder text = new StringBuilder(value.get(0));
        if (this.pages != null) {
            text.append(" ( ");
            for (int pp = 0; pp < this.pages.length; pp++) {
                if (pp > 0) {
                    text.append(", ");
                }
                text.append(value.get(pp + 1));
            }
            text.append(" )");
        }
        return text.toString();
    }

    @Override
    public String prettyPrint(OlapResMdxTidyMaterializedTable table, int rowIndex) {
        // Builds the row the same way as the header lines: the first page's cell, then each later
        // page's cell for the same row index in parentheses.
        StringBuilder row = new StringBuilder(prettyPrintValueOrError(rowIndex));
        OlapResMdxTidyMaterializedTableCellsPage[] thisPages = this.pages;
        if (thisPages != null) {
            row.append(" ( ");
            for (int pp = 0; pp < thisPages.length; pp++) {
                if (pp > 0) {
                    row.append(", ");
                }
                row.append(thisPages[pp].prettyPrintValueOrError(rowIndex));
            }
            row.append(" )");
        }
        return row.toString();
    }

    /**
     * Reads errors directly and shows only the error code. A null value, after the NaN fallback,
     * prints as "<empty>".
     */
    private String prettyPrintValueOrError(int rowIndex) {
        if (this.errors != null) {
            OlapResMdxTidyMaterializedTableCellError error = this.errors.get(rowIndex);
            if (error != null) {
                return error.getErrorCode();
            }
        }
        Object value = getValue(rowIndex);
        if (value == null) {
            return "<empty>";
        }
        return value.toString();
    }

    /**
     * Requires both columns to have no error list and this column to have at least one value. Each
     * optional list is compared only when either side has one, and then both sides must have it.
     */
    public void assertCellsEquals(OlapResMdxTidyMaterializedTableCellsColumn other) {
        OlapResMdxTidyUtils.assertNull("errors", this.errors);
        OlapResMdxTidyUtils.assertNull("errors", other.errors);
        OlapResMdxTidyUtils.assertFalse("values not empty", this.values.isEmpty());
        OlapResMdxTidyUtils.assertEquals("values count", this.values.size(), other.values.size());
        OlapResMdxTidyUtils.assertEquals("values", this.values, other.values);
        OlapResMdxTidyUtils.assertEquals("valuesN", this.valuesN, other.valuesN);
        if (this.formattedValues != null || other.formattedValues != null) {
            OlapResMdxTidyUtils.assertNotNull("formatted-values", this.formattedValues);
            OlapResMdxTidyUtils.assertNotNull("formatted-values", other.formattedValues);
            OlapResMdxTidyUtils.assertFalse("formatted-values not empty", this.formattedValues.isEmpty());
            OlapResMdxTidyUtils.assertEquals("formatted-values count", this.formattedValues.size(), other.formattedValues.size());
            OlapResMdxTidyUtils.assertEquals("formatted-values", this.formattedValues, other.formattedValues);
        }
        if (this.backColors != null || other.backColors != null) {
            OlapResMdxTidyUtils.assertNotNull("back-colors", this.backColors);
            OlapResMdxTidyUtils.assertNotNull("back-colors", other.backColors);
            OlapResMdxTidyUtils.assertFalse("back-colors not empty", this.backColors.isEmpty());
            OlapResMdxTidyUtils.assertEquals("back-colors count", this.backColors.size(), other.backColors.size());
            OlapResMdxTidyUtils.assertEquals("back-colors", this.backColors, other.backColors);
        }
        if (this.foreColors != null || other.foreColors != null) {
            OlapResMdxTidyUtils.assertNotNull("fore-colors", this.foreColors);
            OlapResMdxTidyUtils.assertNotNull("fore-colors", other.foreColors);
            OlapResMdxTidyUtils.assertFalse("fore-colors not empty", this.foreColors.isEmpty());
            OlapResMdxTidyUtils.assertEquals("fore-colors count", this.foreColors.size(), other.foreColors.size());
            OlapResMdxTidyUtils.assertEquals("fore-colors", this.foreColors, other.foreColors);
        }
        OlapResMdxTidyUtils.assertEquals("fs", this.fs, other.fs);
        OlapResMdxTidyUtils.assertEquals("color", this.color, other.color);
        OlapResMdxTidyUtils.assertEquals("colors", this.colors, other.colors);
        OlapResMdxTidyUtils.assertEquals("type", this.type, other.type);
        OlapResMdxTidyUtils.assertEquals("type-param", this.typeParam, other.typeParam);
        if (this.pages == null) {
            OlapResMdxTidyUtils.assertNull("pages", other.pages);
        } else {
            // When this column has pages, other.pages is read without a null check, so the other
            // column is expected to have pages too.
            OlapResMdxTidyUtils.assertEquals("pages size", this.pages.length, other.pages.length);
            for (int pp = 0; pp < this.pages.length; pp++) {
                OlapResMdxTidyMaterializedTableCellsPage page = this.pages[pp];
                page.assertEquals(other.pages[pp]);
            }
        }
    }

    public void assertCellsMembersEquals(OlapResMdxTidyMaterializedTableCellsColumn other, String kind) {
        if (kind.equals("all") || kind.equals("caption")) {
            OlapResMdxTidyUtils.assertEquals("cells caption", this.caption, other.caption);
        }
    }

    /**
     * The expected array is indexed by row and then by column, and its row count must equal this
     * column's row count.
     */
    public void assertCellsEquals(String[][] expected, int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, this.values.size());
        for (int rr = 0; rr < expected.length; rr++) {
            String expectedValue = expected[rr][column];
            Object value = getValue(rr);
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    public void assertCellsEquals(boolean[][] expected, int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, this.values.size());
        for (int rr = 0; rr < expected.length; rr++) {
            boolean expectedValue = expected[rr][column];
            Object value = getValue(rr);
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    public void assertCellsEquals(double[][] expected, int column, double delta) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, this.values.size());
        for (int rr = 0; rr < expected.length; rr++) {
            double expectedValue = expected[rr][column];
            Object value = getValue(rr);
            // A null cell compares as 0, a Long is widened to double, and any other value is cast
            // to Double.
            double cellValue = value != null ? (value instanceof Long ? (double) (Long) value : (Double) value) : 0;
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, cellValue, delta);
        }
    }

    public void assertCellsEquals(Object[][] expected, int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, this.values.size());
        for (int rr = 0; rr < expected.length; rr++) {
            Object expectedValue = expected[rr][column];
            Object value = getValue(rr);
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    public void assertCellsBackColorEquals(String[][] expected, int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, this.values.size());
        for (int rr = 0; rr < expected.length; rr++) {
            Object expectedValue = expected[rr][column];
            // When the column has no back colors, every row is compared against null.
            String value = this.backColors != null ? this.backColors.get(rr) : null;
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    /**
     * pageNB indexes the pages array, which excludes the first page, so 0 selects the second page
     * originally passed in.
     */
    public void assertCellsPageEquals(int pageNB, String name, String caption, Object[][] expected, int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, this.values.size());

        OlapResMdxTidyMaterializedTableCellsPage page = this.pages[pageNB];
        page.assertValueEquals(name, caption, expected, column);
    }

    /**
     * Checks row 0 only, and requires an error to be present there before comparing its code.
     */
    public void assertCellOnError(OlapErrorCode expected) {
        String errorCode = getErrorCode(0);
        OlapResMdxTidyUtils.assertNotNull("error", errorCode);
        OlapResMdxTidyUtils.assertEquals("error-code", expected.getValue(), errorCode);
    }

    /**
     * Requires row 0 of the first page to be error-free and exactly one later page, whose error is
     * then checked.
     */
    public void assertCellPageOnError(OlapErrorCode expected) {
        OlapResMdxTidyUtils.assertNull("error", getErrorCode(0));

        OlapResMdxTidyUtils.assertEquals("page count", 1, this.pages.length);
        OlapResMdxTidyMaterializedTableCellsPage page = this.pages[0];
        page.assertOnError(expected);
    }
}
