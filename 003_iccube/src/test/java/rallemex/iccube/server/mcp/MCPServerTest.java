package rallemex.iccube.server.mcp;

import rallemex.iccube.server.IcCubeServer;
import rallemex.iccube.server.request.processor.ai.AIClaimsSetProvider;
import rallemex.iccube.ux.UxTestContexts;
import rallemex.iccube.ux.admin.queries.runtime.mcp.UxMCPServerCreateTokenQueryMeta;
import rallemex.iccube.ux.admin.queries.runtime.mcp.UxMCPServerStatusQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shipped install/ (MCP active) started on a free port: console queries, then MCP JSON-RPC calls.
 */
class MCPServerTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static IcCubeServer server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("icCube.port", String.valueOf(socket.getLocalPort()));
            url = "http://localhost:" + socket.getLocalPort() + "/icCube";
        }
        server = IcCubeServer.start(new File("../install"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void consoleShowsTheStatusAndCreatesTokens() throws Exception {
        JsonObject status = JsonParser.parseString(console("MCPServerStatus").body()).getAsJsonObject();
        assertEquals("[{\"cells\":[\"Endpoint\",\"/mcp\"],\"preValue\":true},{\"cells\":[\"Status\",\"Endpoint OK\"],\"preValue\":true},{\"cells\":[\"Address\",\""
                + url + "/mcp\"],\"preValue\":true}]", status.getAsJsonObject("payload").getAsJsonObject("table").get("rows").toString());
        assertEquals("[\"refresh\",\"MCPServerCreateToken\",\"download\"]", status.getAsJsonArray("actions").asList().stream()
                .map(action -> action.getAsJsonObject().get("name")).toList().toString().replace(", ", ","));
        HttpResponse<String> csv = console("MCPServerStatus&download=true");
        assertEquals("attachment; filename=\"ic3-mcp-server-status.csv\"", csv.headers().firstValue("Content-Disposition").orElseThrow());
        assertTrue(csv.body().replace("\r", "").startsWith("Property,Value\nEndpoint,/mcp\nStatus,Endpoint OK\n"), csv.body());

        assertEquals(Duration.ofHours(2).toSeconds(), ttl(token("&tokenTTL=PT2H")), 5);
        assertEquals(Duration.ofMinutes(30).toSeconds(), ttl(token("")), 5);
        assertEquals("{\"error\":{\"code\":\"TOKEN_ERROR_EX\",\"message\":\"The token could not be created: Text cannot be parsed to a Duration\"},\"type\":\"error\"}",
                console("MCPServerCreateToken&tokenTTL=2h").body());

        // no MCP component
        UxQueryContext context = UxTestContexts.context("administrator");
        UxServerRequestParams params = new UxServerRequestParams(context.getRequestId(), Map.of());
        assertTrue(UxMCPServerCreateTokenQueryMeta.MCPServerCreateToken.parseQuery(params).execute(context).toJson().contains("\"code\":\"TOKEN_ERROR\""));
        assertTrue(UxMCPServerStatusQueryMeta.MCPServerStatus.parseQuery(params).execute(context).toJson().contains("[\"Status\",\"Not enabled\"]"));
    }

    @Test
    void endpointRefusesMissingBadOrExpiredTokensAndListsTheTools() throws Exception {
        MCPKeyProvider keys = MCPKeyProvider.getOrCreateInstance();
        String expired = MCPToken.create(keys, Duration.ofMinutes(-5), MCPTokenClaimsSet.create(keys.getCrypto(), claims("admin:admin", "administrator")));
        for (String token : new String[]{null, "garbage", expired}) {
            assertEquals(401, post(token, "tools/list", "{}").statusCode());
        }
        String token = token("");
        assertEquals("icCube", mcp(token, "initialize", "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}")
                .getAsJsonObject("serverInfo").get("name").getAsString());
        List<JsonObject> tools = mcp(token, "tools/list", "{}").getAsJsonArray("tools").asList().stream().map(tool -> tool.getAsJsonObject()).toList();
        assertEquals(List.of("get_schema_names", "execute_mdx_query", "mdx_function_documentation"), tools.stream().map(tool -> tool.get("name").getAsString()).toList());
        assertEquals("[\"schema_name\",\"mdx_query\"]", tools.get(1).getAsJsonObject("inputSchema").get("required").toString());
    }

    @Test
    void schemaNamesAreTheRoleOnes() throws Exception {
        assertEquals("{\"schemaNames\":[\"Sales\"]}", tool(token(""), "get_schema_names", "{}"));
        MCPKeyProvider keys = MCPKeyProvider.getOrCreateInstance();
        String guest = MCPToken.create(keys, MCPTokenClaimsSet.create(keys.getCrypto(), claims("demo:demo", "guest")));
        assertEquals("{\"schemaNames\":[]}", tool(guest, "get_schema_names", "{}"));
    }

    @Test
    void executeMdxQueryPreviewsTheResultOrReportsTheError() throws Exception {
        String token = token("");
        assertEquals("Geography\tAmount\nFrance\t480.0\nGermany\t477.0\nSpain\t394.0\nCanada\t491.0\nUSA\t318.0\nMexico\t\n",
                mdx(token, "Sales", "SELECT [Geography].[Country].Members ON 1, {[Measures].[Amount]} ON 0 FROM [Sales]"));
        String[] lines = mdx(token, "Sales", "SELECT CrossJoin(CrossJoin([Geography].[Geography].Members, [Product].[Product].Members), [Time].[Calendar].Members) ON 1,"
                + " {[Measures].[Amount]} ON 0 FROM [Sales]").split("\n");
        assertEquals(102, lines.length);
        assertEquals("Geography\tProduct\tCalendar\tAmount", lines[0]);
        assertEquals("…more rows", lines[101]);

        assertEquals("{\"error\":\"MDX syntax error: \\u0027ON\\u0027 expected at the end\",\"location\":{\"beginLine\":1,\"beginColumn\":10,\"endLine\":1,\"endColumn\":10}}",
                mdx(token, "Sales", "SELECT FOO"));
        assertEquals("{\"error\":\"unknown schema: Nope\"}", mdx(token, "Nope", "SELECT {[Measures].[Amount]} ON 0 FROM [Sales]"));
        assertEquals("{\"error\":\"internal error: unexpected missing access lock\"}", mdx(token, "Sales", "CREATE FUNCTION f(x) AS 1"));
    }

    @Test
    void mdxFunctionDocumentationGivesThePageOrTheCandidates() throws Exception {
        String token = token("");
        String page = doc(token, "crossjoin").get("content").getAsString();
        assertTrue(page.startsWith("## CrossJoin\n\nReturns every combination") && page.contains("### Example") && !page.contains("See Also"), page);
        assertEquals("No match, potential candidates:\nMembers Returns the set of the members of a hierarchy or of a level.\n"
                + "NameToSet Returns the set holding the member a string names.\n", doc(token, "e").get("content").getAsString());
        assertEquals("the MDX Function 'Filter' or similar not found icCube", doc(token, "Filter").get("error").getAsString());
    }

    @Test
    void tokensKeepTheirClaimsAndAreRefusedOtherwise() throws Exception {
        MCPKeyProvider keys = MCPKeyProvider.getOrCreateInstance();
        String token = MCPToken.create(keys, MCPTokenClaimsSet.create(keys.getCrypto(), claims("admin:admin", "administrator")));
        MCPTokenClaimsSet claims = MCPToken.verify(keys, token);
        assertEquals("admin", claims.getUserName());
        assertEquals("acme", claims.get(MCPTokenClaimsSet.TENANT));
        assertEquals(server.getApplicationContext().getRolePermissions("administrator").getMCPContext(), claims.get(MCPTokenClaimsSet.PERMS));
        assertEquals(Map.of("Authorization", basic("admin:admin")), claims.get(MCPTokenClaimsSet.HTTP_HEADERS));
        assertEquals(Map.of("lang", "en"), claims.get(MCPTokenClaimsSet.HTTP_PARAMS));
        String payload = SignedJWT.parse(token).getPayload().toString();
        assertFalse(payload.contains("Basic") || payload.contains("lang"), payload);

        JWTClaimsSet valid = SignedJWT.parse(token).getJWTClaimsSet();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        for (String bad : new String[]{
                sign(generator.generateKeyPair().getPrivate(), keys.signingKeyId(), valid),
                sign(keys.signingPrivateKey(), keys.signingKeyId(), new JWTClaimsSet.Builder(valid).issuer("https://other.example").build()),
                sign(keys.signingPrivateKey(), keys.signingKeyId(), new JWTClaimsSet.Builder(valid).audience("https://other.example/mcp").build()),
                MCPToken.create(keys, Duration.ofMinutes(-5), claims)}) {
            assertEquals("[AI] token error", assertThrows(RuntimeException.class, () -> MCPToken.verify(keys, bad)).getMessage());
        }
    }

    private static String sign(PrivateKey key, String keyId, JWTClaimsSet claims) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(keyId).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private static AIClaimsSetProvider claims(String credentials, String role) {
        return new AIClaimsSetProvider() {
            public String getUserTenantName() {
                return "acme";
            }

            public String getUserName() {
                return credentials.substring(0, credentials.indexOf(':'));
            }

            public Map<String, String> getAuthHttpHeaders() {
                return Map.of("Authorization", basic(credentials));
            }

            public Map<String, String> getAuthHttpParams() {
                return Map.of("lang", "en");
            }

            public String getMCPAddress() {
                return url + "/mcp";
            }

            public String getMCPContext() {
                return server.getApplicationContext().getRolePermissions(role).getMCPContext();
            }
        };
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    private static HttpResponse<String> console(String query) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url + "/console?query=" + query)).header("Authorization", basic("admin:admin")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String token(String ttl) throws Exception {
        return JsonParser.parseString(console("MCPServerCreateToken" + ttl).body()).getAsJsonObject().getAsJsonObject("payload").get("token").getAsString();
    }

    private static long ttl(String token) throws Exception {
        JWTClaimsSet claims = SignedJWT.parse(token).getJWTClaimsSet();
        return (claims.getExpirationTime().getTime() - claims.getIssueTime().getTime()) / 1000;
    }

    private static HttpResponse<String> post(String token, String method, String params) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + "/mcp"))
                .header("Content-Type", "application/json").header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}"));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject mcp(String token, String method, String params) throws Exception {
        return JsonParser.parseString(post(token, method, params).body()).getAsJsonObject().getAsJsonObject("result");
    }

    private static String tool(String token, String name, String arguments) throws Exception {
        JsonObject result = mcp(token, "tools/call", "{\"name\":\"" + name + "\",\"arguments\":" + arguments + "}");
        return result.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
    }

    private static String mdx(String token, String schema, String mdx) throws Exception {
        JsonObject arguments = new JsonObject();
        arguments.addProperty("schema_name", schema);
        arguments.addProperty("mdx_query", mdx);
        return tool(token, "execute_mdx_query", arguments.toString());
    }

    private static JsonObject doc(String token, String function) throws Exception {
        return JsonParser.parseString(tool(token, "mdx_function_documentation", "{\"function_name\":\"" + function + "\"}")).getAsJsonObject();
    }
}
