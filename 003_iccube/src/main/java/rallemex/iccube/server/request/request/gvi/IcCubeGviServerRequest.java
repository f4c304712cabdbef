package rallemex.iccube.server.request.request.gvi;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.request.IcCubeRequestCategory;
import rallemex.iccube.request.request.IcCubeRequestKind;

import jakarta.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;

/**
 * A request received over HTTP: its properties are the HTTP request's parameters (the GVI ones
 * included: timestamp, windowUId, widgetUId, requestScope, noAutoCancel).
 */
public class IcCubeGviServerRequest extends IcCubeRequest {

    private final HttpServletRequest httpRequest;

    public IcCubeGviServerRequest(OlapRequestId requestId, IcCubeRequestCategory category, IcCubeRequestKind kind, HttpServletRequest httpRequest) {
        super(requestId, category, kind, null);
        this.httpRequest = httpRequest;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    @Override
    @Nullable
    public String getProperty(String name) {
        // Null when the parameter is absent. For a form POST this may parse the body, which is why
        // AIServerRequest reads the query string instead.
        return httpRequest.getParameter(name);
    }
}
