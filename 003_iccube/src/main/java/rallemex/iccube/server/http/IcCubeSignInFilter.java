/*
 * Authenticates requests with HTTP Basic credentials. A request whose session already holds a
 * principal passes straight on. Otherwise the Authorization header is base64-decoded, split into
 * name and password and checked against the configuration's users. On success, a principal with
 * the configured role and the original header is stored in the session before the chain continues;
 * on failure, a 401 with a Basic challenge is returned and the chain is not called.
 */
package rallemex.iccube.server.http;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.server.IcCubeServerConfiguration;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.Nullable;

/**
 * STAND-IN for the sign-in services, which are not rebuilt: HTTP Basic credentials checked against
 * the users of the configuration. A request of a session already signed in passes; otherwise the
 * user is put into a new HTTP session (OlapPrincipal.SESSION_CONTEXT_KEY) with the headers it signed
 * in with (for the MCP tokens); missing or wrong credentials get 401.
 */
public class IcCubeSignInFilter extends HttpFilter {

    /**
     * The name the filter is registered under, which lets the MCP configuration name it as one of
     * the filters that authenticate token requests.
     */
    public static final String NAME = "signIn";

    private static final String BASIC = "Basic ";

    private final IcCubeServerConfiguration configuration;

    public IcCubeSignInFilter(IcCubeServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        // A session that exists but holds no principal is treated like having no session, so it
        // must sign in.
        if (session == null || session.getAttribute(OlapPrincipal.SESSION_CONTEXT_KEY) == null) {
            String authorization = request.getHeader("Authorization");
            // The "Basic " prefix is matched case-sensitively; any other scheme, such as a Bearer
            // token, counts as missing credentials and gets a 401.
            OlapPrincipal user = authorization != null && authorization.startsWith(BASIC) ? signIn(authorization) : null;
            if (user == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"icCube\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // getSession(true) reuses the request's session if it has one, and creates one
            // otherwise.
            request.getSession(true).setAttribute(OlapPrincipal.SESSION_CONTEXT_KEY, user);
            OlapLoggers.AUTHENTICATION.info("[sign-in] " + user.logInfo());
        }
        chain.doFilter(request, response);
    }

    @Nullable
    private OlapPrincipal signIn(String authorization) {
        String credentials;
        try {
            // Malformed base64 throws IllegalArgumentException, which ends as a 401 like wrong
            // credentials.
            credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // The split is at the first colon, so a password may contain colons: "ann:a:b" gives name
        // "ann" and password "a:b". Credentials with no colon find no user.
        int colon = credentials.indexOf(':');
        IcCubeServerConfiguration.User user = colon < 0 ? null : configuration.getUser(credentials.substring(0, colon));
        // An unknown user and a wrong password are logged and answered the same way.
        if (user == null || !user.isPassword(credentials.substring(colon + 1))) {
            OlapLoggers.AUTHENTICATION.info("[sign-in] refused");
            return null;
        }
        OlapPrincipal principal = new SignedInUser(user.getName(), user.getRole());
        principal.setAuthType("basic");
        return principal.setAuthHttpHeaders("Authorization", authorization);
    }

    /**
     * A user signed in through this filter, with the role the configuration gives it.
     */
    public static class SignedInUser extends OlapPrincipal {

        private static final long serialVersionUID = 1L;

        private final String role;

        public SignedInUser(String name, String role) {
            super(name, null);
            this.role = role;
        }

        @Override
        public String getTemplateRoleName() {
            return role;
        }

        @Override
        public String getRoleName() {
            // The session context looks up permissions by this role name; a role missing from the
            // configuration gives null permissions.
            return role;
        }

        @Override
        @Nullable
        public String getRoleDescription() {
            // A user signed in here has no role description and no on-the-fly role; only the
            // configured role name counts.
            return null;
        }

        @Override
        @Nullable
        public IOlapOnTheFlyRoleDescription<?> getOnTheFlyRoleDescription() {
            return null;
        }
    }
}
