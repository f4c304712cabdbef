package rallemex.iccube.server;

import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.ai.AIComponent;
import rallemex.iccube.server.ai.AIComponentConfiguration;
import rallemex.iccube.server.ai.AIServlet;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.http.IcCubeHttpComponent;
import rallemex.iccube.server.mcp.MCPComponent;
import rallemex.iccube.server.mcp.MCPComponentConfiguration;

import java.io.File;

/**
 * The start of the server: java rallemex.iccube.server.IcCubeServer [install folder] (default: the
 * working directory). Reads bin/icCube.xml, loads the schemas of cubes/ and serves until SIGTERM.
 */
public class IcCubeServer {

    public static final String CONFIGURATION_FILE_NAME = "icCube.xml";

    private final IcCubeServerApplicationContext applicationContext;
    private final IcCubeHttpComponent httpComponent;

    private IcCubeServer(IcCubeServerApplicationContext applicationContext, IcCubeHttpComponent httpComponent) {
        this.applicationContext = applicationContext;
        this.httpComponent = httpComponent;
    }

    public static void main(String[] args) {
        // A relative install folder is resolved against the working directory once, here.
        File install = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        IcCubeServer server;
        try {
            server = start(install);
        } catch (Exception ex) {
            OlapLoggers.SERVER.error("[server] start failed : " + ex.getMessage(), ex);
            System.exit(1);
            return;
        }
        // The hook is registered only after a full start, so stop never runs on a server that was
        // only partly built.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "icCube-shutdown"));
    }

    /**
     * Builds every component from the configuration of the install folder and starts serving; a
     * configuration that fails its validation stops the start (its exception).
     */
    public static IcCubeServer start(File installDirectory) throws Exception {
        OlapRuntime runtime = new OlapRuntime(installDirectory);
        IcCubeServerConfiguration configuration = IcCubeServerConfiguration.load(new File(runtime.getInstallBinDirectory(), CONFIGURATION_FILE_NAME));
        // Validation comes before logging and building, because log reads http and engine without
        // null checks.
        configuration.validate();
        configuration.log(System.out);

        IcCubeServerApplicationContext applicationContext = new IcCubeServerApplicationContext(runtime, configuration);
        new OlapEngineComponent(applicationContext.getEngineContext());
        IcCubeHttpComponent httpComponent = new IcCubeHttpComponent(applicationContext);

        // The AI and MCP components (when configured and active) are created here: they mount their
        // servlets on the HTTP component before it starts.
        AIComponentConfiguration ai = configuration.getAI();
        if (ai != null && ai.isActive()) {
            applicationContext.setAIComponent(new AIComponent(applicationContext, ai));
            httpComponent.addServlet(ai.getUrlForServlet(), new AIServlet());
        }
        MCPComponentConfiguration mcp = configuration.getMCP();
        if (mcp != null && mcp.isActive()) {
            MCPComponent component = new MCPComponent(httpComponent, mcp);
            httpComponent.addMCPServlet(component);
            applicationContext.setMCPComponent(component);
        }

        // Started last, once every servlet has been added.
        httpComponent.start();
        return new IcCubeServer(applicationContext, httpComponent);
    }

    public IcCubeServerApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public IcCubeHttpComponent getHttpComponent() {
        return httpComponent;
    }

    /**
     * Cancels the active requests and stops serving (the MCP component is shut down here too).
     */
    public void stop() {
        OlapLoggers.SERVER.info("[server] stopping");
        // Requests are cancelled and MCP is shut down before HTTP stops.
        applicationContext.getRequestStatusManager().cancelAllRequests();
        // Null when MCP is not configured or not active.
        if (applicationContext.getMCPComponent() != null) {
            applicationContext.getMCPComponent().shutdownNow();
        }
        httpComponent.stop();
    }
}
