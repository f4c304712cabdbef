package rallemex.iccube.server.gvi.request.common;

import rallemex.iccube.babylon.OlapBabylonService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * A JSON response: one document, or newline-delimited JSON chunks (UTF-8) when the request is a
 * streamed one. It echoes the request scope of the request and carries the system announcement, if
 * any.
 */
public abstract class GviRegularResponse extends GviResponse {

    /**
     * Protected, so subclasses read these while writing the body.
     */
    protected boolean isStream;

    @Nullable
    protected String systemAnnouncement;

    @Nullable
    protected String requestScope;

    private Charset charsetEncoding = StandardCharsets.UTF_8;

    protected GviRegularResponse() {
    }

    public void setStream(boolean stream) {
        this.isStream = stream;
    }

    public void setSystemAnnouncement(@Nullable String systemAnnouncement) {
        this.systemAnnouncement = systemAnnouncement;
    }

    public void setRequestScope(@Nullable String requestScope) {
        this.requestScope = requestScope;
    }

    /**
     * The charset of the (non streamed) response; UTF-8 unless set.
     */
    public Charset getCharsetEncoding() {
        return charsetEncoding;
    }

    public void setCharsetEncoding(Charset charsetEncoding) {
        this.charsetEncoding = charsetEncoding;
    }

    @Override
    public String getContentType() {
        // A streamed response is always UTF-8 whatever charsetEncoding says; the set charset
        // applies only to a single document.
        return isStream
                ? "application/x-ndjson; charset=UTF-8"
                : "application/json; charset=" + charsetEncoding.name();
    }

    @Override
    public void writeResponse(OutputStream out, OlapBabylonService babylon) throws IOException {
        // Subclasses write only the body; the content type is decided by this class.
        doWriteResponseBody(out, babylon);
    }

    protected abstract void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException;
}
