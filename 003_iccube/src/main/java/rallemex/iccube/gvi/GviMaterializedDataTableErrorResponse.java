package rallemex.iccube.gvi;

import rallemex.iccube.server.gvi.request.common.errors.GviErrorCode;

import org.jetbrains.annotations.Nullable;

/**
 * The error a materialized (tidy) data table request ends with, as the client reads it.
 */
public class GviMaterializedDataTableErrorResponse {

    /**
     * The schema the error is about, when it is about one.
     */
    @Nullable
    private final String schema;

    private final GviErrorCode code;

    private final String message;

    /**
     * Detail beyond the message, or null when there is none.
     */
    @Nullable
    private final String additionalInformation;

    /**
     * Where the error stands in the MDX statement (a JSON range), when known.
     */
    @Nullable
    private final String location;

    /**
     * Only schema, additionalInformation and location may be null.
     */
    public GviMaterializedDataTableErrorResponse(@Nullable String schema, GviErrorCode code, String message, @Nullable String additionalInformation, @Nullable String location) {
        this.schema = schema;
        this.code = code;
        this.message = message;
        this.additionalInformation = additionalInformation;
        this.location = location;
    }
}
