/*
 * Holds the cells of one column tuple on one page and answers per-row questions about values,
 * errors and text. The column type is derived once in the constructor from the values. setNaN may
 * later attach a mask so that empty numeric rows read as NaN through getValue, which both
 * prettyPrintValueOrError and assertValueEquals use. The assert methods compare pages or expected
 * grids in tests through OlapResMdxTidyUtils and throw AssertionError on the first mismatch.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.entity.result.tidy.TidyTableColumnNaN;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The cells of one column tuple for one page: one value per row of the table, with the optional
 * per-row errors, formatted values and colours (a null list when none; a null entry for a row
 * without). The type is worked out from the values: the common type of the non-empty ones, and
 * for a LIST the type of the items as type parameter.
 */
public class OlapResMdxTidyMaterializedTableCellsPage {
    private final String                                         name;
    private final String                                         caption;
    private final OlapScalarEntityTidyType                       type;
    @Nullable
    private final OlapScalarEntityTidyType                       typeParam;

    /**
     * Indexed by row; the per-row lists below are read with the same row index when they are not
     * null.
     */
    private final ArrayList<Object>                              values;
    /**
     * Stays null until setNaN finds at least one empty cell in a list whose other values are all
     * numbers; only then does getValue turn empty rows into NaN.
     */
    @Nullable
    private       TidyTableColumnNaN                             valuesN;

    @Nullable
    private final List<OlapResMdxTidyMaterializedTableCellError> errors;
    @Nullable
    private final List<String>                                   formattedValues;
    @Nullable
    private final List<String>                                   backColors;
    @Nullable
    private final List<String>                                   foreColors;

    public OlapResMdxTidyMaterializedTableCellsPage(
            String name,
            String caption,
            ArrayList<Object> values,
            @Nullable List<OlapResMdxTidyMaterializedTableCellError> errors,
            @Nullable List<String> formattedValues,
            @Nullable List<String> backColors,
            @Nullable List<String> foreColors) {
        this.name = name;
        this.caption = caption;
        // The type comes from the non-empty values: [1.0, null, 2.0] gives NUMERIC, [1.0, "a"]
        // gives MIXED, and [null, null] gives NUMERIC.
        this.type = OlapScalarEntityTidyType.of(values);
        // Only a LIST column gets a type parameter, the common type of its items; lists [1.0] and
        // ["x"] make it MIXED.
        this.typeParam = this.type == OlapScalarEntityTidyType.LIST ? OlapScalarEntityTidyType.ofListItems(values) : null;
        this.values = values;
        this.errors = errors;
        this.formattedValues = formattedValues;
        this.backColors = backColors;
        this.foreColors = foreColors;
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

    public ArrayList<Object> getValues() {
        return values;
    }

    @Nullable
    public List<OlapResMdxTidyMaterializedTableCellError> getErrors() {
        return errors;
    }

    @Nullable
    public List<String> getFormattedValues() {
        return formattedValues;
    }

    @Nullable
    public List<String> getBackColors() {
        return backColors;
    }

    @Nullable
    public List<String> getForeColors() {
        return foreColors;
    }

    /**
     * The mask is computed only while it is null. When createNaN returns null, because there is no
     * empty cell or a value is not a number, each call scans the values again.
     */
    public void setNaN() {
        if (this.valuesN == null) {
            this.valuesN = TidyTableColumnNaN.createNaN(this.values);
        }
    }

    @Nullable
    private Object getValue(int rowIndex) {
        // An empty cell reads as NaN only when the mask marks its row; otherwise null stays null.
        Object value = this.values.get(rowIndex);
        if (value == null && this.valuesN != null) {
            return this.valuesN.get(rowIndex);
        }
        return value;
    }

    @Nullable
    private OlapResMdxTidyMaterializedTableCellError getError(int rowIndex) {
        // A null errors list means no row has an error; a null entry means that row has none.
        return this.errors != null ? this.errors.get(rowIndex) : null;
    }

    /**
     * The error code of an error row, "<empty>" for an empty value, else the value.
     */
    public String prettyPrintValueOrError(int rowIndex) {
        // The error is checked before the value, so an error row prints its code even when it has
        // a value; a row turned into NaN prints "NaN".
        OlapResMdxTidyMaterializedTableCellError error = getError(rowIndex);
        if (error != null) {
            return error.getErrorCode();
        }
        Object value = getValue(rowIndex);
        if (value == null) {
            return "<empty>";
        }
        return value.toString();
    }

    /**
     * Test check for two pages, as OlapResMdxTidyMaterializedTableCellsColumn.assertCellsEquals
     * does for the column's own values.
     */
    public void assertEquals(OlapResMdxTidyMaterializedTableCellsPage other) {
        OlapResMdxTidyUtils.assertEquals("page name", this.name, other.name);
        OlapResMdxTidyUtils.assertEquals("page caption", this.caption, other.caption);
        // Both pages must be free of errors, so a page with any errors list fails here even if the
        // two lists match.
        OlapResMdxTidyUtils.assertNull("page errors", this.errors);
        OlapResMdxTidyUtils.assertNull("page errors", other.errors);
        OlapResMdxTidyUtils.assertEquals("page values", this.values, other.values);
        // The masks compare by their empty rows, so for numeric columns with empty cells either
        // both pages must have had setNaN called or neither.
        OlapResMdxTidyUtils.assertEquals("page valuesN", this.valuesN, other.valuesN);
        OlapResMdxTidyUtils.assertEquals("page formatted-values", this.formattedValues, other.formattedValues);
        OlapResMdxTidyUtils.assertEquals("page back-colors", this.backColors, other.backColors);
        OlapResMdxTidyUtils.assertEquals("page fore-colors", this.foreColors, other.foreColors);
        OlapResMdxTidyUtils.assertEquals("page type", this.type, other.type);
        OlapResMdxTidyUtils.assertEquals("page type-param", this.typeParam, other.typeParam);
    }

    public void assertValueEquals(String name, String caption, Object[][] expected, int column) {
        OlapResMdxTidyUtils.assertEquals("page name", name, this.name);
        OlapResMdxTidyUtils.assertEquals("page caption", caption, this.caption);
        OlapResMdxTidyUtils.assertEquals("page values count", expected.length, this.values.size());
        for (int rr = 0; rr < expected.length; rr++) {
            // getValue is compared, so an expected NaN matches an empty row only after setNaN;
            // column selects which entry of each expected row is used.
            OlapResMdxTidyUtils.assertEquals("page value:" + rr, expected[rr][column], getValue(rr));
        }
    }

    /**
     * The first row must carry an error with the expected code.
     */
    public void assertOnError(OlapErrorCode expected) {
        // With no errors list, getError returns null and the not-null check fails before the code
        // is read.
        OlapResMdxTidyMaterializedTableCellError error = getError(0);
        OlapResMdxTidyUtils.assertNotNull("page error", error);
        OlapResMdxTidyUtils.assertEquals("page error-code", expected.getValue(), error.getErrorCode());
    }
}
