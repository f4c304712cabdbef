package rallemex.iccube.server.request.processor.mcp;

/**
 * What a tool answers: the text of the tool result.
 */
@FunctionalInterface
public interface MCPToolResponse {

    /**
     * Sent as the only text content of the tool result.
     */
    String asText();

    /**
     * The result is flagged as an error (isError) for the client.
     */
    default boolean isError() {
        return false;
    }
}
