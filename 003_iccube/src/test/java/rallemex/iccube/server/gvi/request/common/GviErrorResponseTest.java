/*
 * Checks how an error about a missing schema is serialized in its two forms. When streaming, it is
 * a single chat-chunk line; otherwise it is the tidy JSON object carrying the request scope, the
 * schema and the MDX range as location. Each test builds the response as an empty anonymous
 * subclass and writes it into memory, with the shared message service resolving the code's text.
 */
package rallemex.iccube.server.gvi.request.common;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.server.gvi.request.common.errors.GviError;
import rallemex.iccube.server.gvi.request.common.errors.GviErrorCode;
import rallemex.iccube.ux.common.validation.UxMdxRange;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GviErrorResponseTest {

    private static final OlapBabylonService BABYLON = new OlapBabylonService();

    /**
     * Shared error whose argument, Sales, appears both in the resolved message and as the schema
     * in the tidy form.
     */
    private static final GviError MISSING_SALES = new GviError(GviErrorCode.MISSING_SCHEMA, "Sales");

    private static String write(GviRegularResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.writeResponse(out, BABYLON);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static GviErrorResponse response(@Nullable UxMdxRange range) {
        // An empty anonymous subclass is enough to get an instance.
        return new GviErrorResponse(MISSING_SALES, "while loading the dashboard", range) {
        };
    }

    @Test
    void streamedErrorIsOneChatChunkLineWithCodeAndMessageOnly() throws Exception {
        GviErrorResponse response = response(new UxMdxRange(1, 1, 1, 4));
        response.setStream(true);

        String body = write(response);

        // The only newline in the body is its last character, right after the closing brace, so
        // the body is exactly one line.
        assertTrue(body.endsWith("}\n") && body.indexOf('\n') == body.length() - 1, body);
        JsonObject chunk = JsonParser.parseString(body).getAsJsonObject();
        assertEquals("error", chunk.get("type").getAsString());
        assertEquals("MISSING_SCHEMA", chunk.get("code").getAsString());
        assertEquals("The schema 'Sales' is not loaded (unknown or unavailable).", chunk.get("message").getAsString());
        // Exactly three keys: the range and the additional information are left out of the
        // streamed chunk.
        assertEquals(3, chunk.size());
    }

    @Test
    void tidyErrorCarriesTheSchemaAndTheLocationOfTheRange() throws Exception {
        // The range's columns 8 and 15 are expected back as startColumn and endColumn.
        GviErrorResponse response = response(new UxMdxRange(2, 8, 2, 15));
        response.setRequestScope("widget-7");

        JsonObject json = JsonParser.parseString(write(response)).getAsJsonObject();

        assertEquals("widget-7", json.get("requestScope").getAsString());
        JsonObject error = json.getAsJsonObject("error");
        assertEquals("Sales", error.get("schema").getAsString());
        assertEquals("MISSING_SCHEMA", error.get("code").getAsString());
        assertEquals("while loading the dashboard", error.get("additionalInformation").getAsString());
        // location is itself a JSON string holding an object, so it is parsed a second time.
        JsonObject location = JsonParser.parseString(error.get("location").getAsString()).getAsJsonObject();
        assertEquals(8, location.get("startColumn").getAsInt());
        assertEquals(15, location.get("endColumn").getAsInt());

        // Without a range, location is an explicit JSON null while the schema is still written.
        JsonObject noRange = JsonParser.parseString(write(response(null))).getAsJsonObject().getAsJsonObject("error");
        assertTrue(noRange.get("location").isJsonNull());
        assertFalse(noRange.get("schema").isJsonNull());
    }
}
