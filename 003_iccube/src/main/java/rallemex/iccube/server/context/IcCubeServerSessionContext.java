package rallemex.iccube.server.context;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.pub.principal.OlapPrincipal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * The session of a signed-in user: the HTTP session holding the user the sign-in put there.
 */
public class IcCubeServerSessionContext extends OlapEngineSessionContext {

    /**
     * The key under which the context is cached in the HTTP session.
     */
    private static final String SESSION_KEY = IcCubeServerSessionContext.class.getName();

    private final IcCubeServerApplicationContext serverContext;
    private final String sessionId;

    public IcCubeServerSessionContext(IcCubeServerApplicationContext serverContext, String sessionId, OlapPrincipal user) {
        super(serverContext.getEngineContext(), user);
        this.serverContext = serverContext;
        this.sessionId = sessionId;
    }

    /**
     * The session context of the request's HTTP session, created on first use; the request must be
     * signed in (IllegalStateException otherwise).
     */
    public static IcCubeServerSessionContext getOrCreateSessionContext(HttpServletRequest request) {
        // false: no session is created here; only the sign-in filter creates one.
        HttpSession session = request.getSession(false);
        OlapPrincipal user = session != null ? (OlapPrincipal) session.getAttribute(OlapPrincipal.SESSION_CONTEXT_KEY) : null;
        if (user == null) {
            throw new IllegalStateException("internal error : request not signed in " + request.getRequestURI());
        }
        IcCubeServerSessionContext context = (IcCubeServerSessionContext) session.getAttribute(SESSION_KEY);
        if (context == null) {
            // One context per HTTP session. It keeps the user found at its creation.
            context = new IcCubeServerSessionContext(IcCubeServerApplicationContext.get(request.getServletContext()), session.getId(), user);
            session.setAttribute(SESSION_KEY, context);
        }
        return context;
    }

    public IcCubeServerApplicationContext getServerApplicationContext() {
        return serverContext;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The permissions of the user's role.
     */
    public OlapRolePermissions getPermissions() {
        // Null when the user's role is not among the configured ones.
        return serverContext.getRolePermissions(getUser().getRoleName());
    }
}
