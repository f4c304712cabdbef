/*
 * Tests the tidy cells column of a materialized result: its conversion to a flat column, its
 * pretty print inside a table, and the messages of its assertion helpers. The context helper
 * supplies the request context whose maximum list count drives list truncation and records whether
 * any list was cut. The page and column helpers build pages and columns from plain values and
 * per-row errors. setNaN changes the column in place, so results before and after it differ for
 * the same column.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.principal.TestPrincipal;
import rallemex.iccube.runtime.OlapRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class OlapResMdxTidyMaterializedTableCellsColumnTest {

    /**
     * JUnit provides a new temporary directory for each test, used for both the runtime and the
     * directories.
     */
    @TempDir
    Path tmp;

    /**
     * A null maximum means lists are never cut; toFlat reports truncation on this context through
     * isTidyListTruncated.
     */
    private OlapEngineRequestContext context(@Nullable Integer maxListCount) {
        OlapEngineApplicationContext app = new OlapEngineApplicationContext(new OlapRuntime(tmp.toFile()),
                new OlapEngineComponentConfiguration(), new OlapDirectories(tmp.toFile()), null, Map.of());
        OlapEngineRequestContext context = new OlapEngineRequestContext(new OlapEngineSessionContext(app, new TestPrincipal(null, "jane", "analyst")), new OlapRoleFullControlPermissions("admin"));
        context.setTidyMaxListCount(maxListCount);
        return context;
    }

    /**
     * The name fills both name arguments, which is why pages print as "count[count]". Errors, when
     * given, hold one entry per row, null for a row without an error.
     */
    private static OlapResMdxTidyMaterializedTableCellsPage page(String name, @Nullable List<OlapResMdxTidyMaterializedTableCellError> errors, Object... values) {
        return new OlapResMdxTidyMaterializedTableCellsPage(name, name, new ArrayList<>(Arrays.asList(values)), errors, null, null, null);
    }

    private static OlapResMdxTidyMaterializedTableCellsColumn column(String name, @Nullable String[] colors, OlapResMdxTidyMaterializedTableCellsPage... pages) {
        // The caption is the upper-cased name, so "sales" prints as "sales[SALES]".
        return new OlapResMdxTidyMaterializedTableCellsColumn(null, name, name.toUpperCase(), new OlapResMdxTidyMaterializedTableColumnAxisInfo(0), 0,
                null, null, colors, pages);
    }

    private static OlapResMdxTidyMaterializedTableCellError denied() {
        // The code value of NOT_AUTHORIZED with the description "no access", which flat columns
        // render as "NOT_AUTHORIZED  no access".
        return new OlapResMdxTidyMaterializedTableCellError(OlapErrorCode.NOT_AUTHORIZED.getValue(), "no access");
    }

    @Test
    void toFlat() {
        OlapEngineRequestContext context = context(2);
        OlapResMdxTidyMaterializedTableCellsColumn lists = column("l", null,
                page("l", Arrays.asList(null, null, denied()), List.of(1.0, 2.0, 3.0), List.of(4.0, 5.0), null));
        assertEquals(OlapScalarEntityTidyType.LIST, lists.getType());
        assertEquals(OlapScalarEntityTidyType.NUMERIC, lists.getTypeParam());

        // an error row becomes "code  description" among the typed values: the column turns MIXED
        OlapResFlatTidyMaterializedTableColumn<?> flat = lists.toFlat(context);
        assertEquals(OlapScalarEntityTidyType.MIXED, flat.getType());
        // With a maximum of 2, [1.0, 2.0, 3.0] is cut to [1.0, 2.0]; [4.0, 5.0] is kept; the error
        // row becomes the code name, two spaces and the description.
        assertEquals(List.of(List.of(1.0, 2.0), List.of(4.0, 5.0), "NOT_AUTHORIZED  no access"), flat.getValues());
        assertTrue(context.isTidyListTruncated());

        // a list no longer than the maximum is kept, and so is any list without a maximum
        OlapEngineRequestContext atMax = context(2);
        // A list of exactly two under a maximum of 2 is kept, and the context is not flagged.
        assertEquals(List.of(List.of(4.0, 5.0)), column("l", null, page("l", null, List.of(4.0, 5.0))).toFlat(atMax).getValues());
        OlapEngineRequestContext noMax = context(null);
        assertEquals(List.of(List.of(1.0, 2.0, 3.0)), column("l", null, page("l", null, List.of(1.0, 2.0, 3.0))).toFlat(noMax).getValues());
        assertFalse(atMax.isTidyListTruncated() || noMax.isTidyListTruncated());

        // a CHARACTER column stays CHARACTER with an error row
        OlapResFlatTidyMaterializedTableColumn<?> text = column("t", null, page("t", Arrays.asList(null, denied()), "a", null)).toFlat(context);
        assertEquals(OlapScalarEntityTidyType.CHARACTER, text.getType());
        assertEquals(List.of("a", "NOT_AUTHORIZED  no access"), text.getValues());

        // empty numeric cells: null, or NaN once setNaN was called
        OlapResMdxTidyMaterializedTableCellsColumn numbers = column("n", null, page("n", null, 1.0, null));
        assertEquals(Arrays.asList(1.0, null), numbers.toFlat(context).getValues());
        // setNaN changes how the empty numeric cell is flattened.
        numbers.setNaN();
        assertEquals(Arrays.asList(1.0, Double.NaN), numbers.toFlat(context).getValues());
    }

    @Test
    void prettyPrint() {
        OlapResMdxTidyMaterializedTableCellsColumn sales = column("sales", null,
                page("sales", null, 10.0, null),
                page("count", Arrays.asList(null, denied()), 3.0, null));
        OlapResMdxTidyMaterializedTableMembersColumn years = new OlapResMdxTidyMaterializedTableMembersColumn(null, "year", "Year",
                new OlapResMdxTidyMaterializedTableColumnAxisInfo(1), List.of("2023", "2024"));
        // The members column comes first, and its years give the row labels 2023 and 2024.
        OlapResMdxTidyMaterializedTable table = new OlapResMdxTidyMaterializedTable(List.of(years, sales), false);

        // In the header, each column shows name[caption], and the cells column adds its extra page
        // in parentheses. Row 2024 prints an empty sales cell as <empty> and the count error by
        // its code alone.
        assertEquals("""
                year[Year]    | sales[SALES] ( count[count] )
                 T: CHARACTER |  T: NUMERIC ( NUMERIC )
                SB:           | SB:  (  )
                FS:           | FS:
                --------------+------------------------------
                2023          | 10.0 ( 3.0 )
                2024          | <empty> ( NOT_AUTHORIZED )
                """, table.prettyPrint());
        sales.setNaN();
        assertTrue(table.prettyPrint().endsWith("2024          | NaN ( NOT_AUTHORIZED )\n"));
    }

    @Test
    void assertHelpers() {
        OlapResMdxTidyMaterializedTableCellsColumn expected = column("sales", new String[]{"red"}, page("sales", null, 10.0, 20.0), page("count", null, 1.0, 2.0));

        // equal contents, other instances (arrays too): equal
        expected.assertCellsEquals(column("sales", new String[]{"red"}, page("sales", null, 10.0, 20.0), page("count", null, 1.0, 2.0)));
        // The expected array has one value per row; 1e-9 is the tolerance.
        expected.assertCellsEquals(new double[][]{{10.0}, {20.0}}, 0, 1e-9);
        // Page index 0 addresses the count page, the first page after the main values.
        expected.assertCellsPageEquals(0, "count", "count", new Object[][]{{1.0}, {2.0}}, 0);

        assertFails("values: expected <[10.0, 20.0]> but was <[10.0, 21.0]>",
                () -> expected.assertCellsEquals(column("sales", new String[]{"red"}, page("sales", null, 10.0, 21.0), page("count", null, 1.0, 2.0))));
        assertFails("colors: expected <[red]> but was <[blue]>",
                () -> expected.assertCellsEquals(column("sales", new String[]{"blue"}, page("sales", null, 10.0, 20.0), page("count", null, 1.0, 2.0))));
        assertFails("page values: expected <[1.0, 2.0]> but was <[1.0, 3.0]>",
                () -> expected.assertCellsEquals(column("sales", new String[]{"red"}, page("sales", null, 10.0, 20.0), page("count", null, 1.0, 3.0))));
        // Row 1 differs by 1.0, above the 0.5 tolerance, and the message names the value as
        // "value:1".
        assertFails("value:1: expected <21.0> but was <20.0>", () -> expected.assertCellsEquals(new double[][]{{10.0}, {21.0}}, 0, 0.5));

        // errors: a result with an error row is never equal, and its code is checked
        OlapResMdxTidyMaterializedTableCellsColumn onError = column("sales", null, page("sales", List.of(denied()), (Object) null));
        // A column with an error row fails even against itself, on the errors field.
        assertFails("errors: expected null but was <", () -> onError.assertCellsEquals(onError));
        onError.assertCellOnError(OlapErrorCode.NOT_AUTHORIZED);
        assertFails("error-code: expected <UNKNOWN_MEASURE> but was <NOT_AUTHORIZED>", () -> onError.assertCellOnError(OlapErrorCode.UNKNOWN_MEASURE));
        // The page check looks at the extra page, here count, which carries the denied error.
        column("sales", null, page("sales", null, 1.0), page("count", List.of(denied()), (Object) null)).assertCellPageOnError(OlapErrorCode.NOT_AUTHORIZED);
        // onError has no extra page with an error, so the page check fails.
        assertFails("error: expected null but was <NOT_AUTHORIZED>", () -> onError.assertCellPageOnError(OlapErrorCode.NOT_AUTHORIZED));
    }

    private static void assertFails(String messageStart, Runnable check) {
        // The helper requires an AssertionError whose message starts with the given prefix, and
        // shows the full message when it does not.
        AssertionError error = assertThrows(AssertionError.class, check::run);
        assertTrue(error.getMessage().startsWith(messageStart), error.getMessage());
    }
}
