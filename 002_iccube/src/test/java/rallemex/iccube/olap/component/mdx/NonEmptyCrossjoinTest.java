/*
 * Checks that NON EMPTY crossjoins on the demo Sales cube return exactly the combinations that
 * have facts, in crossjoin order, with serial and with parallel evaluation. scan derives the
 * expected rows from the fact file itself, and rows renders the engine's row tuples in the same
 * slash-joined form, so the two lists compare directly. One query uses two hierarchies, one uses
 * three, and one puts quarters first.
 */
package rallemex.iccube.olap.component.mdx;

import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.result.OlapResMdxSelectDataSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NonEmptyCrossjoinTest {

    /**
     * scan emits rows in the order of these three lists, so they must list members in the order
     * the engine returns them for the list comparisons to hold.
     */
    private static final List<String> COUNTRIES = List.of("France", "Germany", "Spain", "Canada", "USA", "Mexico");
    private static final List<String> ARTICLES = List.of("Laptop", "Desktop", "Smartphone", "Feature Phone");
    private static final List<String> QUARTERS = List.of("2024-Q1", "2024-Q2", "2025-Q1");

    /**
     * The combinations of the first cells of the demo facts, in crossjoin order.
     */
    private static List<String> scan(int cellCount, boolean quarterFirst) throws Exception {
        // A LinkedHashSet keeps each prefix once, so several fact rows sharing a country/article
        // pair count as one fact.
        Set<String> facts = new LinkedHashSet<>();
        // `.` does not cross line ends, so each <row> element is expected on its own line.
        Matcher rows = Pattern.compile("<row>(.*)</row>").matcher(Files.readString(Path.of("../install/cubes/sales.xml")));
        while (rows.find()) {
            // The cells come as country, article, quarter, which is the order the fact keys are
            // built in below.
            String[] cells = rows.group(1).split(";");
            facts.add(String.join("/", List.of(cells).subList(0, cellCount)));
        }
        List<String> expected = new ArrayList<>();
        // With quarterFirst the loops run quarter, country, article, matching CrossJoin(Quarter,
        // CrossJoin(Country, Article)); otherwise country, article, quarter.
        for (String first : quarterFirst ? QUARTERS : COUNTRIES) {
            for (String second : quarterFirst ? COUNTRIES : ARTICLES) {
                for (String third : quarterFirst ? ARTICLES : QUARTERS) {
                    // The fact key is kept in file order while the row follows the loop order.
                    // Example: quarterFirst with 2024-Q1, France, Laptop looks up
                    // "France/Laptop/2024-Q1" and emits "2024-Q1/France/Laptop".
                    String fact = cellCount == 2 ? first + "/" + second : quarterFirst ? second + "/" + third + "/" + first : first + "/" + second + "/" + third;
                    String row = cellCount == 2 ? fact : first + "/" + second + "/" + third;
                    // For pairs the innermost loop reaches each country/article once per quarter,
                    // three times in all; the contains check keeps only the first.
                    if (facts.contains(fact) && !expected.contains(row)) {
                        expected.add(row);
                    }
                }
            }
        }
        return expected;
    }

    /**
     * The cast holds for SELECT statements; each row becomes its members' default names joined by
     * "/", for example "France/Laptop".
     */
    private static List<String> rows(OlapEngineRequestContext context, String mdx) {
        OlapResMdxSelectDataSet result = (OlapResMdxSelectDataSet) DemoEngine.mdx(context, mdx, false);
        List<String> rows = new ArrayList<>();
        for (OlapTuple tuple : result.getRows()) {
            List<String> names = new ArrayList<>();
            for (int pos = 0; pos < tuple.getMemberCount(); pos++) {
                names.add(tuple.getMember(pos).getName(OlapNameContext.DEFAULT_VALUES));
            }
            rows.add(String.join("/", names));
        }
        return rows;
    }

    @Test
    void keepsTheTuplesWithFactsInOrderSeriallyAndInParallel() throws Exception {
        String pairs = "SELECT {[Measures].[Amount]} ON 0, NON EMPTY CrossJoin([Geography].[Country].Members, [Product].[Article].Members) ON 1 FROM [Sales]";
        String triples = "SELECT NON EMPTY CrossJoin(CrossJoin([Geography].[Country].Members, [Product].[Article].Members), [Time].[Quarter].Members) ON 1, {[Measures].[Amount]} ON 0 FROM [Sales]";
        // The serial context turns the parallel crossjoin off; the parallel one runs with three
        // threads and batches of two.
        OlapEngineRequestContext serial = DemoEngine.request(new OlapRoleFullControlPermissions("administrator"), "<neCjParallelActivated>false</neCjParallelActivated>");
        OlapEngineRequestContext parallel = DemoEngine.request(new OlapRoleFullControlPermissions("administrator"),
                "<neCjThreadCount>3</neCjThreadCount><neCjBatchSize>2</neCjBatchSize><neCjParallelActivated>true</neCjParallelActivated>");
        // a list of pairs after the first list: its tuples have two hierarchies
        String pairsLast = "SELECT NON EMPTY CrossJoin([Time].[Quarter].Members, CrossJoin([Geography].[Country].Members, [Product].[Article].Members)) ON 1, {[Measures].[Amount]} ON 0 FROM [Sales]";
        // Each query is checked against its expected list: two cells for pairs, three in country
        // order, and three in quarter-first order.
        assertEquals(scan(2, false), rows(serial, pairs));
        assertEquals(scan(3, false), rows(serial, triples));
        assertEquals(scan(3, true), rows(serial, pairsLast));
        // The parallel context is queried three times, and every run must give the same ordered
        // rows as the serial one.
        for (int run = 0; run < 3; run++) {
            assertEquals(scan(2, false), rows(parallel, pairs));
            assertEquals(scan(3, false), rows(parallel, triples));
            assertEquals(scan(3, true), rows(parallel, pairsLast));
        }
    }
}
