package rallemex.iccube.ux.admin.usecase;

/**
 * The use cases (views) of the administration console.
 */
public enum UxAdminUseCaseName {
    /**
     * Each name is passed to getUseCase, e.g. MCPServerStatus decides whether the MCP token action
     * is offered.
     */
    AIDiscussions,
    AIServerStatus,
    MCPServerStatus,
}
