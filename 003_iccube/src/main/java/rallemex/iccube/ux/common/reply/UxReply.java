package rallemex.iccube.ux.common.reply;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorLocation;
import rallemex.iccube.ux.common.query.UxQueryContext;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * The reply of a console query. The servlet sets {@link #getContentType()}, names the attachment
 * {@link #getFileName()} when there is one, and sends {@link #write}; a JSON reply is
 * {@link #toJson()}: {"type":"success"|"actionSuccess"|"error", ...}.
 */
public abstract class UxReply {

    public static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

    /**
     * Gson instances are thread-safe, so one is shared by every reply.
     */
    private static final Gson GSON = new Gson();

    private final String type;

    protected UxReply(String type) {
        this.type = type;
    }

    /**
     * The result of a query, shown in the view of its use case.
     */
    public static UxPayloadReply success(UxReplyPayload payload) {
        return new UxPayloadReply("success", payload);
    }

    /**
     * The result of an action run from a view (e.g. a created token).
     */
    public static UxPayloadReply actionSuccess(UxReplyPayload payload) {
        return new UxPayloadReply("actionSuccess", payload);
    }

    /**
     * The error, its message given by the texts of the context.
     */
    public static UxReply error(UxQueryContext queryContext, CdError error) {
        // The code is the error code's value; a null location is left out of the JSON, gson
        // skipping nulls.
        return new ErrorReply(new ErrorInfo(
                error.getCode().getValue(),
                error.asMessage(queryContext.getUxBabylonService()),
                error.getLocation()));
    }

    public String getType() {
        return type;
    }

    public String getContentType() {
        return JSON_CONTENT_TYPE;
    }

    /**
     * The name of the attached file; null when the reply is no attachment.
     */
    @Nullable
    public String getFileName() {
        return null;
    }

    public String toJson() {
        // Gson writes the fields of the runtime class: the type plus each subclass's own
        // non-transient fields, nulls left out.
        return GSON.toJson(this);
    }

    /**
     * Writes the body of the reply: its JSON (UTF-8).
     */
    public void write(OutputStream out) throws IOException {
        out.write(toJson().getBytes(StandardCharsets.UTF_8));
    }

    private record ErrorInfo(String code, String message, @Nullable CdErrorLocation location) {
    }

    /**
     * Made only by error(): its JSON is the type "error" with code, message and location under
     * "error".
     */
    private static class ErrorReply extends UxReply {

        private final ErrorInfo error;

        ErrorReply(ErrorInfo error) {
            super("error");
            this.error = error;
        }
    }
}
