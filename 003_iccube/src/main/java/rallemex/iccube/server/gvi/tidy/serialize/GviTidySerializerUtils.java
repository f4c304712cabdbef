package rallemex.iccube.server.gvi.tidy.serialize;

import rallemex.iccube.gvi.GviMaterializedDataTableErrorResponse;

import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.Nullable;

/**
 * Writes the tidy responses of the GVI requests.
 */
public final class GviTidySerializerUtils {

    private GviTidySerializerUtils() {
    }

    /**
     * The JSON of a failed tidy request: {"systemAnnouncement", "requestScope", "error": {"schema",
     * "code", "message", "additionalInformation", "location"}}; absent values are written as null.
     */
    public static String asErrorResponse(@Nullable String systemAnnouncement, @Nullable String requestScope, GviMaterializedDataTableErrorResponse error) {
        // serializeNulls keeps the null keys; without it, absent values would be left out of the
        // JSON.
        return new GsonBuilder().serializeNulls().create().toJson(new ErrorResponse(systemAnnouncement, requestScope, error));
    }

    /**
     * The component names become the JSON keys, so renaming one changes the response.
     */
    private record ErrorResponse(@Nullable String systemAnnouncement, @Nullable String requestScope, GviMaterializedDataTableErrorResponse error) {
    }
}
