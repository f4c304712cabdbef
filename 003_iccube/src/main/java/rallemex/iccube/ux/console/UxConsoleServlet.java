/*
 * Serves the console's queries over HTTP. Each request's query parameter is matched to a
 * registered query meta, then the request is checked for authorization, parsed into a query and
 * run, and the reply is written as the response. A request rejected at any of these checks gets
 * its error status before it is registered with the server's request status manager. A query that
 * runs is reported to the status manager as received, started and completed around execution, with
 * any runtime failure recorded and then rethrown.
 */
package rallemex.iccube.ux.console;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.request.IcCubeRequestCategory;
import rallemex.iccube.request.request.IcCubeRequestKind;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequest;
import rallemex.iccube.ux.admin.queries.runtime.ai.UxAIDiscussionsQueryMeta;
import rallemex.iccube.ux.admin.queries.runtime.ai.UxAIServerStatusQueryMeta;
import rallemex.iccube.ux.admin.queries.runtime.mcp.UxMCPServerCreateTokenQueryMeta;
import rallemex.iccube.ux.admin.queries.runtime.mcp.UxMCPServerStatusQueryMeta;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.processor.UxBabylonService;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The console's queries: ?query=&lt;QueryName&gt; plus the query's own parameters, for a signed-in
 * session. 400 for an unknown query or bad parameters, 403 when the user may not run it; else the
 * reply: JSON, or the file of an attachment.
 */
public class UxConsoleServlet extends HttpServlet {

    /**
     * The queries served, by name.
     */
    private static final Map<String, UxQueryMeta> QUERIES = Stream.of(
            UxAIDiscussionsQueryMeta.AIDiscussions,
            UxAIServerStatusQueryMeta.AIServerStatus,
            UxMCPServerStatusQueryMeta.MCPServerStatus,
            UxMCPServerCreateTokenQueryMeta.MCPServerCreateToken
    ).collect(Collectors.toMap(meta -> meta.getName().name(), meta -> meta));

    /**
     * One instance per servlet, so the label file is loaded once and shared by every request's
     * context.
     */
    private final UxBabylonService babylon = new UxBabylonService(new OlapBabylonService());

    @Override
    protected void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        IcCubeServerSessionContext session = IcCubeServerSessionContext.getOrCreateSessionContext(httpRequest);
        OlapRequestId requestId = OlapRequestId.getThreadRequestId(null);
        UxQueryContext context = new UxQueryContext(requestId, session, babylon);
        String name = httpRequest.getParameter(UxConsoleConstants.QUERY_PARAM);
        UxQueryMeta meta = QUERIES.get(name);
        if (meta == null) {
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown query '" + name + "'");
            return;
        }
        // Authorization is checked before parsing, so a user without rights gets 403 even when the
        // parameters are malformed.
        if (!meta.isAuthorized(context)) {
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "query '" + name + "' not authorized");
            return;
        }
        UxQuery query;
        try {
            query = meta.parseQuery(new UxServerRequestParams(requestId, httpRequest.getParameterMap()));
        } catch (UxQueryParserException ex) {
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
            return;
        }
        IcCubeRequestStatusManager statusManager = session.getServerApplicationContext().getRequestStatusManager();
        IcCubeGviServerRequest request = new IcCubeGviServerRequest(requestId, IcCubeRequestCategory.UX, IcCubeRequestKind.OTHER, httpRequest);
        // Reached only for requests that are known, authorized and parsed; only these show up in
        // the status manager.
        statusManager.onRequestReceived(session.getSessionId(), context.getUserName(), session.getUserTenant(), request, null);
        UxReply reply;
        Throwable error = null;
        try {
            statusManager.onRequestProcessingStarted(request);
            reply = query.execute(context);
        } catch (RuntimeException ex) {
            error = ex;
            throw ex;
        } finally {
            statusManager.onRequestProcessingCompleted(session.getSessionId(), request, error);
        }
        // Headers are set before the body, since they cannot change once output commits the
        // response; only an attachment reply names a file.
        httpResponse.setContentType(reply.getContentType());
        if (reply.getFileName() != null) {
            httpResponse.setHeader("Content-Disposition", "attachment; filename=\"" + reply.getFileName() + "\"");
        }
        reply.write(httpResponse.getOutputStream());
    }
}
