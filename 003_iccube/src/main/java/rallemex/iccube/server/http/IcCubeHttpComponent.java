package rallemex.iccube.server.http;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.IcCubeServerConfiguration;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.mcp.MCPComponent;
import rallemex.iccube.server.mcp.MCPComponentConfiguration;
import rallemex.iccube.server.mcp.MCPRequestContextExtractor;
import rallemex.iccube.server.mcp.MCPSecurityValidator;
import rallemex.iccube.server.mcp.MCPTokenClaimsSet;
import rallemex.iccube.ux.console.UxConsoleServlet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

/**
 * The servlet container (Jetty) serving the configured port and context path; the console is at
 * /console, behind the sign-in filter.
 */
public class IcCubeHttpComponent {

    public static final String CONSOLE_PATH = "/console";

    private final Server server;
    private final ServletContextHandler context;
    private final FilterHolder signIn;
    private final String url;

    public IcCubeHttpComponent(IcCubeServerApplicationContext applicationContext) {
        IcCubeServerConfiguration configuration = applicationContext.getConfiguration();
        String contextPath = configuration.getContextPath();
        this.server = new Server(configuration.getPort());
        // SESSIONS turns on HTTP sessions, which the sign-in filter and the session contexts rely
        // on.
        this.context = new ServletContextHandler(contextPath, ServletContextHandler.SESSIONS);
        // IcCubeServerApplicationContext.get reads the context back under this same key.
        this.context.setAttribute(IcCubeServerApplicationContext.class.getName(), applicationContext);
        // One holder is shared by every signed-in servlet. Its name "signIn" is what an MCP
        // configuration uses to name it as an authentication filter.
        this.signIn = new FilterHolder(new IcCubeSignInFilter(applicationContext.getConfiguration()));
        this.signIn.setName(IcCubeSignInFilter.NAME);
        this.url = "http://localhost:" + configuration.getPort() + ("/".equals(contextPath) ? "" : contextPath);
        server.setHandler(context);
        addSignedInServlet(CONSOLE_PATH, new UxConsoleServlet());
    }

    /**
     * Mounts the servlet as it is (it does its own authentication, e.g. MCP's bearer tokens).
     */
    public void addServlet(String pathSpec, Servlet servlet) {
        context.addServlet(new ServletHolder(servlet), pathSpec);
    }

    /**
     * Mounts the servlet behind the sign-in filter: its requests have a signed-in session.
     */
    public void addSignedInServlet(String pathSpec, Servlet servlet) {
        addServlet(pathSpec, servlet);
        // The filter is mapped to this path only and to REQUEST dispatches only, so forwards and
        // includes skip it.
        context.addFilter(signIn, pathSpec, EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Mounts the MCP transport. A request with a valid bearer token is first authenticated by the
     * filters the configuration names, on the request as the token's headers and parameters make it
     * (MCPTokenClaimsSet.wrapForAuth); any other request goes on to the transport, which refuses it.
     */
    public void addMCPServlet(MCPComponent mcp) {
        MCPComponentConfiguration configuration = mcp.getConfiguration();
        // Names are resolved when the servlet is mounted, so each filter must already be added
        // (signIn is added in the constructor). An unknown name fails the mount.
        List<FilterHolder> filters = configuration.getFilterConfiguration().stream().map(name -> {
            FilterHolder holder = context.getServletHandler().getFilter(name.trim());
            if (holder == null) {
                throw new IllegalArgumentException("unknown MCP authentication filter '" + name + "'");
            }
            return holder;
        }).toList();
        context.addFilter(new FilterHolder(new HttpFilter() {
            @Override
            protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
                MCPTokenClaimsSet claims = MCPSecurityValidator.verify(request.getHeader("Authorization"));
                if (claims == null) {
                    chain.doFilter(request, response);
                    return;
                }
                // The claims are stored on the original request, the one the transport receives.
                request.setAttribute(MCPRequestContextExtractor.CLAIMS, claims);
                // The filters see the wrapped request, but the transport gets the original request
                // and response. A filter that never calls its chain (e.g. signIn answering 401)
                // stops the request there.
                authenticate(filters, 0, claims.wrapForAuth(request), response, (req, res) -> chain.doFilter(request, response));
            }
        }), configuration.getUrlForServlet(), EnumSet.of(DispatcherType.REQUEST));
        // The filter above and the transport share this path spec.
        addServlet(configuration.getUrlForServlet(), mcp.getTransportProvider());
    }

    /**
     * Each filter's chain calls the next one, and once index reaches the list's size, end runs.
     * With two filters: filters[0], then filters[1], then end. The same request goes on even if a
     * filter passes a wrapped one; the response is the one the filter passed.
     */
    private static void authenticate(List<FilterHolder> filters, int index, ServletRequest request, ServletResponse response, FilterChain end) throws IOException, ServletException {
        if (index == filters.size()) {
            end.doFilter(request, response);
        } else {
            filters.get(index).getFilter().doFilter(request, response, (req, res) -> authenticate(filters, index + 1, request, res, end));
        }
    }

    /**
     * This server's URL (context path included).
     */
    public String getURL() {
        return url;
    }

    /**
     * The address the MCP clients reach the MCP endpoint at: the configured one, else this server's.
     */
    public String getMCPAddress(MCPComponentConfiguration configuration) {
        String address = configuration.getAddress();
        return address != null ? address : url + configuration.getUrlForMCP();
    }

    public void start() throws Exception {
        server.start();
        OlapLoggers.HTTP.info("[http] serving " + url);
    }

    /**
     * Errors while stopping are logged, not thrown.
     */
    public void stop() {
        try {
            server.stop();
        } catch (Exception ex) {
            OlapLoggers.HTTP.warn("[http] stop error", ex);
        }
    }
}
