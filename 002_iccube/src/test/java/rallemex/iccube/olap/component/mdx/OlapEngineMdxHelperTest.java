/*
 * Exercises MDX compilation and execution on the demo Sales cube through DemoEngine. Aggregated
 * cells are checked against sums computed from the fact file, bad identifiers and syntax against
 * the error codes, locations and parameters they report, and a lenient property mode against the
 * strict defaults. NameToSet and declared functions are covered too: a function created by one
 * statement is callable by later statements on the same context until it is dropped, a
 * validation-only create leaves none behind, and a restricted role is refused.
 */
package rallemex.iccube.olap.component.mdx;

import rallemex.common.exception.CdError;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.role.OlapRoleDefinitionPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResMdxSelectDataSet;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OlapEngineMdxHelperTest {

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * engine. Functions declared in one test do not reach another.
     */
    private final OlapEngineRequestContext admin = DemoEngine.request(new OlapRoleFullControlPermissions("administrator"), "");

    /**
     * The sum of a column of the demo facts over the rows whose first cells are in the set.
     */
    private static double sum(Set<String> countries, int column) throws Exception {
        Matcher rows = Pattern.compile("<row>(.*)</row>").matcher(Files.readString(Path.of("../install/cubes/sales.xml")));
        double sum = 0;
        while (rows.find()) {
            String[] cells = rows.group(1).split(";", -1);
            if (countries.contains(cells[0]) && !cells[column].isEmpty()) {
                sum += Double.parseDouble(cells[column]);
            }
        }
        return sum;
    }

    private static OlapResMdxSelectDataSet select(OlapEngineRequestContext context, String mdx) {
        OlapResStatementDataSet result = DemoEngine.mdx(context, mdx, false);
        // The message supplier shows the engine's error text when a statement that should succeed
        // fails.
        assertFalse(result.isError(), result::getErrorMessage);
        return (OlapResMdxSelectDataSet) result;
    }

    private static CdError error(OlapEngineRequestContext context, String mdx) {
        OlapResStatementDataSet result = DemoEngine.mdx(context, mdx, false);
        assertTrue(result.isError(), mdx);
        // The cast holds because isError was asserted just before; the statement text is the
        // failure message.
        return ((OlapResErrorMdxStatementDataSet) result).getException().getError();
    }

    private static List<String> names(List<OlapTuple> tuples) {
        // Only the first member of each tuple is named, which is enough for the single-hierarchy
        // axes used here.
        return tuples.stream().map(tuple -> tuple.getMember(0).getName(OlapNameContext.DEFAULT_VALUES)).toList();
    }

    @Test
    void selectAggregatesTheFacts() throws Exception {
        OlapResMdxSelectDataSet result = select(admin, """
                SELECT {[Measures].[Amount], [Measures].[Quantity]} ON COLUMNS,
                       {[Geography].[Europe], [France], [Geography].&[DE], [Spain], [Mexico]} ON ROWS FROM [Sales]""");
        // getCell takes row then column. Row 0 is Europe, so its Amount must equal the facts of
        // France, Germany and Spain together.
        assertEquals(sum(Set.of("France", "Germany", "Spain"), 3), result.getCell(0, 0).asDouble());
        assertEquals(sum(Set.of("France"), 3), result.getCell(1, 0).asDouble());
        // Row 2 is the key form &[DE], which must resolve to Germany; column 1 is Quantity.
        assertEquals(sum(Set.of("Germany"), 4), result.getCell(2, 1).asDouble());
        // Mexico has no facts, so its cell is empty, yet the row stays because this axis is not
        // NON EMPTY.
        assertTrue(result.getCell(4, 0).isEmpty());

        result = select(admin, "SELECT NON EMPTY [Geography].[Country].Members ON 1, {[Measures].[Amount]} ON 0 FROM [Sales]");
        // NON EMPTY drops Mexico, leaving five countries; USA moves to row 4.
        assertEquals(List.of("France", "Germany", "Spain", "Canada", "USA"), names(result.getRows()));
        assertEquals(sum(Set.of("USA"), 3), result.getCell(4, 0).asDouble());

        // With only axis 0 the cells are read as row 0. The four tuples are Europe/Laptop,
        // Europe/Feature Phone, America/Laptop and America/Feature Phone, and index 3,
        // America/Feature Phone, has no facts.
        result = select(admin, "SELECT CrossJoin({[Europe], [America]}, {[Laptop], [Feature Phone]}) ON 0 FROM [Sales]");
        assertEquals(4, result.getColumns().size());
        assertTrue(result.getCell(0, 3).isEmpty());
        assertEquals(6, select(admin, "SELECT NON EMPTY [Product].[Product].Members ON 0 FROM [Sales]").getColumns().size());
    }

    @Test
    void identifierErrors() {
        CdError unknown = error(admin, "SELECT {[Geography].[Atlantis]} ON 0 FROM [Sales]");
        assertEquals(OlapErrorCode.UNKNOWN_ENTITY, unknown.getCode());
        assertEquals(1, unknown.getLocation().beginLine());
        // Columns are 1-based: "SELECT {" is 8 characters, so column 9 is the opening bracket of
        // [Geography].
        assertEquals(9, unknown.getLocation().beginColumn());
        assertEquals(OlapErrorCode.UNKNOWN_ENTITY_DIMENSION, error(admin, "SELECT {[Foo].[Bar]} ON 0 FROM [Sales]").getCode());
        // For an unknown level after a dimension, the second parameter carries the missing prefix.
        assertEquals("[Time].[Month]", error(admin, "SELECT {[Time].[Month].[X]} ON 0 FROM [Sales]").getParams().get(1));
        // With the Calendar hierarchy named, the same unknown Month is reported as an unknown
        // level rather than by its prefix.
        assertEquals(OlapErrorCode.UNKNOWN_ENTITY_LEVEL, error(admin, "SELECT {[Time].[Calendar].[Month].[X]} ON 0 FROM [Sales]").getCode());
        assertEquals(OlapErrorCode.UNKNOWN_MEASURE, error(admin, "SELECT {[Measures].[Profit]} ON 0 FROM [Sales]").getCode());
        assertEquals(OlapErrorCode.UNKNOWN_CUBE, error(admin, "SELECT {[France]} ON 0 FROM [Nope]").getCode());
        CdError syntax = error(admin, "SELECT {[France]} ON 0\nFROM");
        assertEquals(OlapErrorCode.MDX_SYNTAX_ERROR, syntax.getCode());
        assertEquals(2, syntax.getLocation().beginLine());

        // lenient: an unknown member of a known hierarchy is no member, an unknown prefix stays an error
        OlapEngineMdxHelper lenient = OlapEngineMdxHelper.create(admin, List.of(new OlapProperty("MdxEvalUnknownMemberError", "false")), null);
        OlapResStatementDataSet result = lenient.executeMdxStatement(lenient.compileMdxStatement("Sales", "SELECT {[Geography].[Atlantis]} ON 0 FROM [Sales]", "h", null),
                "h", admin.getOlapEngineComponent().getAuthorizedSchema(admin, null, "Sales"), false);
        // The unknown member yields an empty set, so the result has zero columns and no error.
        assertEquals(0, ((OlapResMdxSelectDataSet) result).getColumns().size());
        result = lenient.executeMdxStatement(lenient.compileMdxStatement("Sales", "SELECT {[Foo].[Bar]} ON 0 FROM [Sales]", "h", null),
                "h", admin.getOlapEngineComponent().getAuthorizedSchema(admin, null, "Sales"), false);
        // In lenient mode the unknown [Foo] prefix is still an error, reported with a different
        // code than the strict UNKNOWN_ENTITY_DIMENSION above.
        assertEquals(OlapErrorCode.UNKNOWN_DIMENSION_HIERARCHY, ((OlapResErrorMdxStatementDataSet) result).getException().getError().getCode());
    }

    @Test
    void nameToSet() {
        // NameToSet accepts double- or single-quoted names; an unknown name gives an empty set,
        // and a blank string is an error.
        assertEquals(List.of("France"), names(select(admin, "SELECT NameToSet(\"[Geography].[France]\") ON 0 FROM [Sales]").getColumns()));
        assertEquals(List.of(), select(admin, "SELECT NameToSet('[Geography].[Atlantis]') ON 0 FROM [Sales]").getColumns());
        assertEquals(OlapErrorCode.MDX_EXPRESSION_EXPECTED, error(admin, "SELECT NameToSet(' ') ON 0 FROM [Sales]").getCode());
    }

    @Test
    void declaredFunctions() {
        // A CREATE statement succeeds when the result is not an error; the function is then
        // callable on this context.
        assertFalse(DemoEngine.mdx(admin, "CREATE FUNCTION both(a, b) AS {a, b}", false).isError());
        assertFalse(DemoEngine.mdx(admin, "CREATE STATIC FUNCTION top(h) AS h.Members", false).isError());
        assertFalse(DemoEngine.mdx(admin, "CREATE CONST FUNCTION europe AS {[Geography].[Europe]}", false).isError());
        assertEquals(List.of("France", "Spain"), names(select(admin, "SELECT both([France], [Spain]) ON 0 FROM [Sales]").getColumns()));
        // top receives the level [Year] and returns its members, here the two years.
        assertEquals(List.of("2024", "2025"), names(select(admin, "SELECT top([Time].[Calendar].[Year]) ON 0 FROM [Sales]").getColumns()));
        assertEquals(List.of("Europe"), names(select(admin, "SELECT europe() ON 0 FROM [Sales]").getColumns()));
        // a '$' name is the context's: no parameter of a call takes it
        CdError dollar = error(admin, "CREATE FUNCTION allOf($current) AS {$current.all}");
        // The parameter name shows up in the error's parameters, which the next assertion checks.
        assertEquals(OlapErrorCode.MDX_SYNTAX_ERROR, dollar.getCode());
        assertTrue(dollar.getParams().toString().contains("$current"), dollar.getParams()::toString);

        // a static body is constrained: no look-up of the statement's own
        assertFalse(DemoEngine.mdx(admin, "CREATE STATIC FUNCTION byName() AS NameToSet('[France]')", false).isError());
        assertEquals(OlapErrorCode.CONSTRAINED_VIOLATED, error(admin, "SELECT byName() ON 0 FROM [Sales]").getCode());

        // One DROP removes two functions, while top stays defined for the analyst check below.
        assertFalse(DemoEngine.mdx(admin, "DROP FUNCTION both, europe", false).isError());
        assertEquals(OlapErrorCode.UNKNOWN_FUNCTION, error(admin, "SELECT both([France], [Spain]) ON 0 FROM [Sales]").getCode());
        // A dropped function is unknown to a second DROP as well.
        assertEquals(OlapErrorCode.UNKNOWN_FUNCTION, error(admin, "DROP FUNCTION europe").getCode());

        // preparing changes nothing; a role that may not build is refused
        assertFalse(DemoEngine.mdx(admin, "CREATE FUNCTION later AS {[France]}", true).isError());
        assertEquals(OlapErrorCode.UNKNOWN_FUNCTION, error(admin, "SELECT later() ON 0 FROM [Sales]").getCode());
        OlapEngineRequestContext analyst = DemoEngine.request(new OlapRoleDefinitionPermissions(new OlapRoleDefinition("analyst", false, List.of("Sales"))), "");
        assertEquals(OlapErrorCode.NOT_AUTHORIZED, error(analyst, "CREATE FUNCTION later AS {[France]}").getCode());
        // top still exists here, so the refusal comes from the analyst role and not from a missing
        // function.
        assertEquals(OlapErrorCode.NOT_AUTHORIZED, error(analyst, "DROP FUNCTION top").getCode());
    }
}
