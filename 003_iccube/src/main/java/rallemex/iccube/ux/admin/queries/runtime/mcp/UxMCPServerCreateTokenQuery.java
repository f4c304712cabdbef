/*
 * Creates an MCP token string for the current user and returns it as an action result. Optional
 * TTL text, read with Duration.parse, sets the duration passed to MCPToken.create; blank or null
 * text leaves that duration null. The claims set is built from an anonymous AIClaimsSetProvider
 * that reads the tenant, the user name, the principal's auth headers and params, the MCP
 * component's address, and the MCP context of the current permissions from the query context. A
 * malformed TTL is reported with the parser's message, and any other exception is reported as a
 * generic token error.
 */
package rallemex.iccube.ux.admin.queries.runtime.mcp;

import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.mcp.MCPComponent;
import rallemex.iccube.server.mcp.MCPKeyProvider;
import rallemex.iccube.server.mcp.MCPToken;
import rallemex.iccube.server.mcp.MCPTokenClaimsSet;
import rallemex.iccube.server.request.processor.ai.AIClaimsSetProvider;
import rallemex.iccube.ux.admin.queries.UxAdminQuery;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxReply;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link UxAdminQuery} to create token
 *
 * @see UxMCPServerCreateTokenQueryMeta
 */
public class UxMCPServerCreateTokenQuery extends UxAdminQuery {

    /* Query part */
    @Nullable
    private final String tokenTTL;

    /* Constructor(s) */
    protected UxMCPServerCreateTokenQuery(UxQueryMeta meta, OlapRequestId requestId, String tokenTTL) {
        // The TTL text is not marked @Nullable here, but it is tested for null and blankness
        // before it is stored.
        super(meta, requestId);

        /* - Store token TTL */
        this.tokenTTL = CdStringUtils.isNotNullAndNotBlank(tokenTTL) ? tokenTTL : null;
    }

    /* Instance part */
    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        try {
            /* Duration */
            Duration duration = tokenTTL != null ? Duration.parse(tokenTTL) : null;

            /* Keys */
            MCPKeyProvider keys = MCPKeyProvider.getOrCreateInstance();

            /* Configuration */
            MCPTokenClaimsSet claimsSet = MCPTokenClaimsSet.create(keys.getCrypto(), new AIClaimsSetProvider() {
                @Override
                @Nullable
                public String getUserTenantName() {
                    return queryContext.getUserTenantName();
                }

                @Override
                public String getUserName() {
                    return queryContext.getUserName();
                }

                @Override
                @Nullable
                public Map<String,String> getAuthHttpHeaders() {
                    // Headers and params come from the principal of the current session; both
                    // getters are declared nullable.
                    OlapPrincipal principal = queryContext.getSessionContext().getUser();
                    return principal.getAuthHttpHeaders();
                }

                @Override
                @Nullable
                public Map<String,String> getAuthHttpParams() {
                    OlapPrincipal principal = queryContext.getSessionContext().getUser();
                    return principal.getAuthHttpParams();
                }

                @Override
                public String getMCPAddress() {
                    IcCubeServerApplicationContext applicationContext = queryContext.getApplicationContext();
                    MCPComponent mcp = applicationContext.getMCPComponent();
                    // Throws when the server has no MCP component. An exception raised inside the
                    // try block reaches the generic catch and becomes TOKEN_ERROR.
                    if (mcp != null) {
                        return mcp.getAddress();
                    }
                    throw new IllegalArgumentException("missing MCP component");
                }

                @Override
                public String getMCPContext() {
                    OlapRolePermissions perms = queryContext.getCurrentPermissions();
                    // The MCP context comes from the permissions in effect for this query context,
                    // not from the user's principal.
                    return perms.getMCPContext();
                }
            });

            /* Token */
            String tokenS = MCPToken.create(keys, duration, claimsSet);

            /* Success */
            return UxReply.actionSuccess(new UxMCPServerToken(tokenS));
        }
        catch (DateTimeParseException ex) {
            // Only a malformed TTL lands here; the parser's message goes into TOKEN_ERROR_EX so
            // the reply says why the TTL was rejected.
            OlapLoggers.MCP.error("[MCP] token error", ex);
            return UxReply.error(queryContext, CdError.create(CdCommonErrorCode.TOKEN_ERROR_EX, ex.getMessage()));
        }
        catch (Exception ex) {
            // Every other failure is logged with its exception, but the reply carries only the
            // plain TOKEN_ERROR with no details.
            OlapLoggers.MCP.error("[MCP] token error", ex);
            return UxReply.error(queryContext, CdError.create(CdCommonErrorCode.TOKEN_ERROR));
        }
    }
}
