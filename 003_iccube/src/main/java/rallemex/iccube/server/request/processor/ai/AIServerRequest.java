package rallemex.iccube.server.request.processor.ai;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.request.IcCubeRequestCategory;
import rallemex.iccube.request.request.IcCubeRequestKind;
import rallemex.iccube.server.ai.AIComponent;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;

/**
 * A request to the AI server: its GVI properties are the request's parameters; it is cancelled past
 * the AI configuration's timeout.
 */
public class AIServerRequest extends IcCubeGviServerRequest {

    public AIServerRequest(OlapRequestId requestId, HttpServletRequest httpRequest) {
        super(requestId, IcCubeRequestCategory.AI, IcCubeRequestKind.AI, httpRequest);
        AIComponent ai = IcCubeServerApplicationContext.get(httpRequest.getServletContext()).getAIComponent();
        if (ai != null) {
            setTimeout(Duration.ofSeconds(ai.getConfiguration().getTimeoutS()));
        }
    }

    @Override
    public String getTrackingInfo() {
        return super.getTrackingInfo() + " " + getHttpRequest().getMethod() + " " + getHttpRequest().getPathInfo();
    }
}
