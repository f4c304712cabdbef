/*
 * Checks how tables are built from options. Request table options are laid over the defaults and
 * drive sorting and paging. Malformed options or boolean parameters throw UxQueryParserException.
 * A table written as a CSV attachment holds every row.
 */
package rallemex.iccube.ux.common.table;

import rallemex.iccube.ux.UxTestContexts;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.common.reply.UxAttachmentReply;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UxTableTest {

    /**
     * Built once and shared by every test in the class.
     */
    private static final UxQueryContext CONTEXT = UxTestContexts.context("administrator");

    /**
     * Three rows, deliberately unsorted. One value holds quotes and a comma, and one is null.
     */
    private static final List<UxTableRow> ROWS = List.of(
            UxTableRow.createAsPreValue("b", "2"),
            UxTableRow.createAsPreValue("c", "say \"hi\", then go"),
            UxTableRow.createAsPreValue("a", null));

    @Test
    void requestOptionsSortAndPageOverTheDefaults() throws UxQueryParserException {
        // Sorting by property in descending order gives c, b, a; offset 1 skips c, which leaves b,
        // a.
        UxServerRequestParams params = new UxServerRequestParams(CONTEXT.getRequestId(),
                Map.of("tableOptions", new String[] { "{\"offset\":1,\"sortColumn\":\"property\",\"sortAscending\":false}" }));
        UxTableOptions options = UxTableOptions.extendWithMissings(params.getTableOptions(), UxTableOptions.create());

        UxTable table = UxTable.create(options, UxTableHeaders.create(CONTEXT.getUxBabylonService(), "property", "value"), ROWS);

        assertEquals(List.of("b", "a"), table.getRows().stream().map(row -> row.getCell(0)).toList());
        // The total counts all three rows, not just the page.
        assertEquals(3, table.getTotalRowCount());
        // The request gave no page size, so the default fills it in.
        assertEquals(UxTableOptions.DEFAULT_PAGE_SIZE, table.getOptions().getPageSize());
    }

    @Test
    void badParametersAreRefused() {
        // A page size of 0 is refused.
        assertThrows(UxQueryParserException.class, () -> new UxServerRequestParams(CONTEXT.getRequestId(),
                Map.of("tableOptions", new String[] { "{\"pageSize\":0}" })).getTableOptions());
        // Text that does not parse as JSON is refused.
        assertThrows(UxQueryParserException.class, () -> new UxServerRequestParams(CONTEXT.getRequestId(),
                Map.of("tableOptions", new String[] { "{offset:" })).getTableOptions());
        // "yes" is not accepted as a boolean value.
        assertThrows(UxQueryParserException.class, () -> new UxServerRequestParams(CONTEXT.getRequestId(),
                Map.of("download", new String[] { "yes" })).getBooleanParameter("download"));
    }

    @Test
    void downloadIsTheWholeTableAsCsv() throws Exception {
        // With null options, the download keeps the rows in their given order (b, c, a), unsorted
        // and unpaged.
        UxTable table = UxTable.create(null, UxTableHeaders.create(CONTEXT.getUxBabylonService(), "property", "value"), ROWS);
        UxAttachmentReply reply = new UxAttachmentReply(table.asFileWrapper(CONTEXT), "status.csv");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        reply.write(out);

        // The header captions come from the header ids, and lines end in CRLF. The value with
        // quotes and a comma is wrapped in quotes with its inner quotes doubled, and the null
        // value becomes an empty field.
        assertEquals("Property,Value\r\nb,2\r\nc,\"say \"\"hi\"\", then go\"\r\na,\r\n", out.toString(StandardCharsets.UTF_8));
        assertEquals("text/csv; charset=UTF-8", reply.getContentType());
        assertEquals("status.csv", reply.getFileName());
    }
}
