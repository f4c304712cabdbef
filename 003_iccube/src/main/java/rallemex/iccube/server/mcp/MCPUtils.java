/*
 * Reads the AI_DEV_TOKEN environment variable, returning null when it is unset.
 */
package rallemex.iccube.server.mcp;

import org.jetbrains.annotations.Nullable;

public abstract class MCPUtils {

    private MCPUtils() {
    }
    
    @Nullable
    public static String getDevTokenS() {
        return System.getenv("AI_DEV_TOKEN");
    }
}
