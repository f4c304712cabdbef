/*
 * Turns a GviError into a response body in one of two shapes, chosen by the inherited isStream
 * flag. In stream mode it writes one newline-terminated JSON error chunk in UTF-8 and flushes.
 * Otherwise it builds a tidy error payload and encodes it with the response charset. That payload
 * holds the error's message, the schema name for missing-schema errors, the extra text and the
 * JSON form of an optional MDX range. Subclasses supply only the error, the text and the range
 * through the constructors, and doWriteResponseBody hands all writing to writeResponseBody.
 */
package rallemex.iccube.server.gvi.request.common;

import com.google.gson.Gson;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.gvi.GviMaterializedDataTableErrorResponse;
import rallemex.iccube.server.gvi.request.chat.GviAIChatChunk;
import rallemex.iccube.server.gvi.request.chat.GviAIChatErrorChunk;
import rallemex.iccube.server.gvi.request.common.errors.GviError;
import rallemex.iccube.server.gvi.request.common.errors.GviErrorCode;
import rallemex.iccube.server.gvi.tidy.serialize.GviTidySerializerUtils;
import rallemex.iccube.ux.common.validation.UxMdxRange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

public abstract class GviErrorResponse extends GviRegularResponse {

    protected final GviError error;

    @Nullable
    private final String additionalInformation;

    @Nullable
    private final UxMdxRange range;

    /**
     * Leaves the range null, so the non-stream payload carries no location.
     */
    public GviErrorResponse(GviError error, @Nullable String additionalInformation) {
        this(error, additionalInformation, null);
    }

    public GviErrorResponse(GviError error, @Nullable String additionalInformation, @Nullable UxMdxRange range) {
        super();
        this.error = error;
        this.additionalInformation = additionalInformation;
        this.range = range;
    }

    @Override
    protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
        writeResponseBody(out, babylon);
    }

    private void writeResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
        // The newline after the chunk keeps each chunk on its own line. The extra text and the
        // range are not sent in this mode.
        if (isStream) {
            String errorCode = error.getCode().getValue();
            String errorMessage = error.asMessage(babylon);

            GviAIChatChunk chunk = new GviAIChatErrorChunk(errorCode, errorMessage);

            String json = new Gson().toJson(chunk) + "\n";

            // This branch always encodes as UTF-8, whatever getCharsetEncoding would return for
            // the regular payload.
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();

            return;
        }
        
        String message = error.asMessage(babylon);

        @Nullable
        Serializable schema = null;
        // Only a missing-schema error uses its first parameter as the schema; it is sent as its
        // toString form, and every other code sends a null schema.
        if (GviErrorCode.MISSING_SCHEMA.equals(error.getCode())) {
            schema = error.getFirstParam();
        }
        
        //--

        String location = setupLocation();
        
        String payload = GviTidySerializerUtils.asErrorResponse(
            systemAnnouncement,
            requestScope,
            new GviMaterializedDataTableErrorResponse(
                schema != null ? schema.toString() : null,
                error.getCode(),
                message,
                additionalInformation,
                location)
        );

        // Uses the charset from the parent response, unlike the fixed UTF-8 of the stream branch.
        byte[] content = payload.getBytes(getCharsetEncoding());
        out.write(content);
    }

    @Nullable
    private String setupLocation() {
        // Without a range the location is null; otherwise the range is sent as its Gson JSON text.
        if (range == null) {
            return null;
        }

        return new Gson().toJson(range);
    }

}
