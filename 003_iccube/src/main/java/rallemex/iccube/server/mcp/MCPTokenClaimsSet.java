/*
 * A claim map carried inside MCP tokens under fixed keys for URL, tenant, user, permissions and
 * authentication headers and parameters. Built from a request context, the header and parameter
 * maps are stored as encrypted compact strings. Built from a verified JWT, they are decrypted back
 * into maps. wrapForAuth then replays them on a wrapped servlet request. Both directions must use
 * the same MCPTokenCrypto, since its key exists only in that instance.
 */
package rallemex.iccube.server.mcp;

import com.nimbusds.jwt.JWTClaimsSet;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.server.request.processor.ai.AIClaimsSetProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

public class MCPTokenClaimsSet extends HashMap<String, Object> {

    public static final String URL = "url";
    public static final String TENANT = "tenant";
    public static final String USER = "user";
    public static final String PERMS = "perms";
    public static final String HTTP_PARAMS = "httpParams";
    public static final String HTTP_HEADERS = "httpHeaders";
    
    private MCPTokenClaimsSet() {
    }

    public MCPTokenClaimsSet(Map<String,Object> cs) {
        super(cs);
    }

    //--

    public static MCPTokenClaimsSet create(MCPTokenCrypto crypto, AIClaimsSetProvider context) {
        MCPTokenClaimsSet cs = new MCPTokenClaimsSet();

        cs.put(URL, context.getMCPAddress());
        cs.put(TENANT, context.getUserTenantName());
        cs.put(USER, context.getUserName());
        cs.put(PERMS, context.getMCPContext());

        Map<String, String> authHttpHeaders = context.getAuthHttpHeaders();
        // A null or empty map leaves the key out entirely. If encryption fails, the key is kept
        // with a null value.
        if (authHttpHeaders != null && !authHttpHeaders.isEmpty()) {
            cs.put(HTTP_HEADERS, crypto.encryptField(authHttpHeaders));
        }
        Map<String, String> authHttpParams = context.getAuthHttpParams();
        if (authHttpParams != null && !authHttpParams.isEmpty()) {
            cs.put(HTTP_PARAMS, crypto.encryptField(authHttpParams));
        }

        return cs;
    }
    
    public static MCPTokenClaimsSet create(MCPTokenCrypto crypto, JWTClaimsSet jwt) {
        @SuppressWarnings("unchecked")
        Map<String, Object> cs = (Map<String, Object>) jwt.getClaims().get("cs");

        Object headers = cs.get(HTTP_HEADERS);
        // Only string values are decrypted and replaced in place; a failed decryption leaves null
        // under the key.
        if (headers instanceof String headersS) {
            cs.put(HTTP_HEADERS, crypto.decryptField(headersS));
        }

        Object params = cs.get(HTTP_PARAMS);
        if (params instanceof String paramsS) {
            cs.put(HTTP_PARAMS, crypto.decryptField(paramsS));
        }
        
        return new MCPTokenClaimsSet(cs);
    }
    
    /**
     * Builds a fixed placeholder for cancel requests, with no tenant and no authentication headers
     * or parameters.
     */
    public static MCPTokenClaimsSet createForCancel() {
        MCPTokenClaimsSet cs = new MCPTokenClaimsSet();

        cs.put(URL, "nowhere.com");
        cs.put(USER, "cancel");
        cs.put(PERMS, "cancel");

        return cs;
    }
    
    //--

    public String getUserName() {
        // Both a missing user and a blank one are rejected, because the token subject is built
        // from this value.
        Object user = get(USER);
        if (user instanceof String userS && CdStringUtils.isNotNullAndNotBlank(userS)) {
            return userS;
        }
        
        throw new IllegalArgumentException("internal error: missing user");
    }

    /**
     * Expects the header and parameter entries to be maps or absent, as they are after create from
     * a JWT. A set built from a request context still holds encrypted strings there.
     */
    @SuppressWarnings("unchecked")
    public HttpServletRequest wrapForAuth(HttpServletRequest request) {
        return MCPWrappedServletRequest.create(
            request, 
            (Map<String,String>)get(HTTP_HEADERS), 
            (Map<String,String>)get(HTTP_PARAMS));
    }
}
