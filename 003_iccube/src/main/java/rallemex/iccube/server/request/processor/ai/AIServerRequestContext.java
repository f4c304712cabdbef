/*
 * Per-request state shared between the forwarding thread and the thread that runs the cancel
 * callback. It supplies claims data from the session user, the MCP component and the current
 * permissions. It also holds the upstream stream and the cancelled and done flags in volatile
 * fields, so a write on one thread is visible to the other.
 */
package rallemex.iccube.server.request.processor.ai;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.mcp.MCPComponent;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class AIServerRequestContext
    extends IcCubeServerRequestContext<AIServerRequest, AIServerReply>
    implements AIClaimsSetProvider {
    /**
     * Set by the forwarding thread only while the upstream body is streamed and reset to null
     * afterwards; the cancel thread reads it to close the stream.
     */
    @Nullable
    private volatile Closeable activeUpstreamStream;

    private volatile boolean cancelled;
    private volatile boolean done;

    public AIServerRequestContext(IcCubeServerSessionContext sessionContext,
                                  AIServerRequest request) {
        super(sessionContext, request);
    }

    @Override
    public AIServerReply getRequestReply() {
        // Throws because no reply object exists for AI requests; the answer goes straight to the
        // servlet response.
        throw new RuntimeException("internal error : inconsistent getRequestReply usage");
    }

    @Override
    @Nullable
    public Map<String, String> getAuthHttpHeaders() {
        OlapPrincipal principal = getSessionContext().getUser();
        return principal.getAuthHttpHeaders();
    }

    @Override
    @Nullable
    public Map<String, String> getAuthHttpParams() {
        OlapPrincipal principal = getSessionContext().getUser();
        return principal.getAuthHttpParams();
    }

    @Override
    public String getMCPAddress() {
        MCPComponent mcp = getMCPComponent();
        return mcp.getAddress();
    }

    @Override
    public String getMCPContext() {
        OlapRolePermissions perms = getCurrentPermissions();
        return perms.getMCPContext();
    }

    /**
     * A null argument unregisters the stream, after which closeUpstreamStreamQuietly has nothing
     * to close.
     */
    public void registerUpstreamStream(Closeable stream) {
        activeUpstreamStream = stream;
    }

    public void closeUpstreamStreamQuietly() {
        // Reads the volatile field once into a local, so a concurrent reset to null between the
        // check and the close cannot cause a NullPointerException.
        Closeable stream = activeUpstreamStream;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only raises a flag; the read loop polls it after each chunk.
     */
    public void markAsCancelled() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void markAsDone() {
        this.done = true;
    }

    // a cancelled request counts as done
    public boolean isDone() {
        return this.done || this.cancelled;
    }
}
