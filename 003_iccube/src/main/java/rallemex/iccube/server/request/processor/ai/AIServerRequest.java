/*
 * An HTTP request bound for the AI server, of AI category and kind. The constructor takes its
 * timeout from the AI component's configuration when the application context has one. getProperty
 * reads names and values straight from the raw query string, not through getParameter. The
 * tracking info adds the HTTP method and path info to the inherited text.
 */
package rallemex.iccube.server.request.processor.ai;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.request.IcCubeRequestCategory;
import rallemex.iccube.request.request.IcCubeRequestKind;
import rallemex.iccube.server.ai.AIComponent;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * A request to the AI server: its GVI properties are the parameters of its query string (the body,
 * even a form, is forwarded as it is); it is cancelled past the AI configuration's timeout.
 */
public class AIServerRequest extends IcCubeGviServerRequest {

    public AIServerRequest(OlapRequestId requestId, HttpServletRequest httpRequest) {
        super(requestId, IcCubeRequestCategory.AI, IcCubeRequestKind.AI, httpRequest);
        // Without an AI component no timeout is set here.
        AIComponent ai = IcCubeServerApplicationContext.get(httpRequest.getServletContext()).getAIComponent();
        if (ai != null) {
            // The configuration counts in seconds: 120 gives a two-minute timeout.
            setTimeout(Duration.ofSeconds(ai.getConfiguration().getTimeoutS()));
        }
    }

    @Override
    public String getProperty(String name) {
        // getParameter may parse a form body; reading only the query string leaves the body for
        // forwarding.
        String query = getHttpRequest().getQueryString();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            // The limit of 2 keeps later "=" in the value: "q=a=b" gives "a=b".
            String[] nameValue = pair.split("=", 2);
            // Names are compared after decoding and case-sensitively, and the first match wins:
            // for "x=1&x=2" it is "1".
            if (name.equals(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8))) {
                // A bare name such as "flag" gives "" rather than null; "+" decodes to a space.
                return nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    @Override
    public String getTrackingInfo() {
        return super.getTrackingInfo() + " " + getHttpRequest().getMethod() + " " + getHttpRequest().getPathInfo();
    }
}
