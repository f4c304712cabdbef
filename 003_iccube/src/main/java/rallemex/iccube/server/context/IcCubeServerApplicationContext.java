package rallemex.iccube.server.context;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.role.OlapRoleDefinitionPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.IcCubeServerConfiguration;
import rallemex.iccube.server.ai.AIComponent;
import rallemex.iccube.server.mcp.MCPComponent;
import rallemex.iccube.server.request.executor.IcCubeServerTaskExecutor;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What the server shares with every session: its configuration, the engine's application context,
 * the permissions of each role, the request status manager and the task executor.
 */
public class IcCubeServerApplicationContext {

    private final IcCubeServerConfiguration configuration;
    private final OlapEngineApplicationContext engineContext;
    /**
     * A plain HashMap, filled only in the constructor and only read afterwards.
     */
    private final Map<String, OlapRolePermissions> permissions = new HashMap<>();
    private final IcCubeRequestStatusManager statusManager = new IcCubeRequestStatusManager(false);
    private final IcCubeServerTaskExecutor taskExecutor = new IcCubeServerTaskExecutor();
    @Nullable
    private MCPComponent mcpComponent;
    @Nullable
    private AIComponent aiComponent;

    public IcCubeServerApplicationContext(OlapRuntime runtime, IcCubeServerConfiguration configuration) {
        this.configuration = configuration;
        // The engine's data lives under <install directory>/data.
        File data = new File(runtime.getInstallDirectory(), "data");
        this.engineContext = new OlapEngineApplicationContext(runtime, configuration.getEngine(), new OlapDirectories(data), null, Map.of());
        // The administrator goes in first, and putIfAbsent below keeps it, so a configured role of
        // the same name never replaces full control. Among duplicate role names, the first one
        // wins.
        permissions.put(IcCubeServerConfiguration.ADMINISTRATOR_ROLE, new OlapRoleFullControlPermissions(IcCubeServerConfiguration.ADMINISTRATOR_ROLE));
        for (OlapRoleDefinition role : configuration.getRoles()) {
            permissions.putIfAbsent(role.getName(), new OlapRoleDefinitionPermissions(role));
        }
    }

    /**
     * The context the HTTP component keeps in its servlet context.
     */
    public static IcCubeServerApplicationContext get(ServletContext context) {
        // Null when the attribute is not set. IcCubeHttpComponent stores it under this class's
        // name.
        return (IcCubeServerApplicationContext) context.getAttribute(IcCubeServerApplicationContext.class.getName());
    }

    public IcCubeServerConfiguration getConfiguration() {
        return configuration;
    }

    public OlapEngineApplicationContext getEngineContext() {
        return engineContext;
    }

    /**
     * The permissions of the role (one instance per role); null for a role the configuration lacks.
     */
    @Nullable
    public OlapRolePermissions getRolePermissions(String role) {
        return permissions.get(role);
    }

    /**
     * The permissions whose getMCPContext() an MCP token names (perms); null when none (e.g. a token
     * of another run).
     */
    @Nullable
    public OlapRolePermissions getRolePermissionsByMCPContext(@Nullable String mcpContext) {
        // equals(null) is false, so a null context matches nothing. HashMap values have no defined
        // order, so findFirst relies on contexts being distinct.
        return permissions.values().stream().filter(perms -> perms.getMCPContext().equals(mcpContext)).findFirst().orElse(null);
    }

    /**
     * Null when the MCP component is not configured and active.
     */
    @Nullable
    public MCPComponent getMCPComponent() {
        return mcpComponent;
    }

    public void setMCPComponent(@Nullable MCPComponent mcpComponent) {
        this.mcpComponent = mcpComponent;
    }

    /**
     * Null when the AI component is not configured and active.
     */
    @Nullable
    public AIComponent getAIComponent() {
        return aiComponent;
    }

    public void setAIComponent(@Nullable AIComponent aiComponent) {
        this.aiComponent = aiComponent;
    }

    public IcCubeRequestStatusManager getRequestStatusManager() {
        return statusManager;
    }

    public IcCubeServerTaskExecutor getTaskExecutor() {
        return taskExecutor;
    }
}
