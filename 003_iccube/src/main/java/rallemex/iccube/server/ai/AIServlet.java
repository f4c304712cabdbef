package rallemex.iccube.server.ai;

import rallemex.iccube.server.context.IcCubeServerApplicationContext;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Hands every request of the AI url to the AI component's processor (which needs a signed-in session).
 */
public class AIServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        AIComponent ai = IcCubeServerApplicationContext.get(getServletContext()).getAIComponent();
        // With no active AI component, nothing is written and the response stays empty.
        if (ai != null) {
            ai.getProcessor().processAIRequest(request, response);
        }
    }
}
