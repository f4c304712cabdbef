/*
 * Exposes per-request user, tenant, auth HTTP headers and params, plus MCP address and context;
 * tenant, headers and params may be null.
 */
package rallemex.iccube.server.request.processor.ai;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface AIClaimsSetProvider {
    @Nullable
    String getUserTenantName();

    String getUserName();

    @Nullable
    Map<String, String> getAuthHttpHeaders();

    @Nullable
    Map<String, String> getAuthHttpParams();

    String getMCPAddress();

    String getMCPContext();
}
