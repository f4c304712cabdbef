/*
 * Checks that an error reply is written as JSON with type "error". The JSON must hold the code's
 * name, a message built from the code's text and the detail, and the location. It also checks that
 * the reply is JSON with no file name.
 */
package rallemex.iccube.ux.common.reply;

import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorLocation;
import rallemex.iccube.ux.UxTestContexts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UxReplyTest {

    @Test
    void errorIsWrittenWithTheMessageOfItsCode() {
        // Of the four location values, the test reads back only the 5, as endColumn.
        CdError error = CdError.create(CdCommonErrorCode.TOKEN_ERROR_EX, "Text 'PT2' cannot be parsed")
                               .setLocation(new CdErrorLocation(1, 2, 1, 5));

        UxReply reply = UxReply.error(UxTestContexts.context("administrator"), error);

        JsonObject json = JsonParser.parseString(reply.toJson()).getAsJsonObject();
        assertEquals("error", json.get("type").getAsString());
        JsonObject errorJson = json.getAsJsonObject("error");
        assertEquals("TOKEN_ERROR_EX", errorJson.get("code").getAsString());
        // The message is the code's text, then ": ", then the detail given at creation.
        assertEquals("The token could not be created: Text 'PT2' cannot be parsed", errorJson.get("message").getAsString());
        assertEquals(5, errorJson.getAsJsonObject("location").get("endColumn").getAsInt());
        assertEquals(UxReply.JSON_CONTENT_TYPE, reply.getContentType());
        // Only attachment replies name a file.
        assertNull(reply.getFileName());
    }
}
