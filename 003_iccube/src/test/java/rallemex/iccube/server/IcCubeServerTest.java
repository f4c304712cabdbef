/*
 * Starts the server once for the whole class from the install directory one level up, on a port
 * found free just before, and drives it over HTTP with java.net.http. Startup output is captured
 * to check what gets logged. The console endpoint is then used to test Basic authentication,
 * session cookies and the administrator-only rule. A temporary install checks that a broken
 * configuration makes start throw with a precise message. All tests share the one server and the
 * static port.
 */
package rallemex.iccube.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shipped install/ started on a free port (its ${sys:icCube.port}), called over HTTP.
 */
class IcCubeServerTest {

    private static final File INSTALL = new File("../install");

    private static IcCubeServer server;
    private static String log;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed again so the server
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before start, since the configuration takes its port from this system property.
        System.setProperty("icCube.port", String.valueOf(port));
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped only around start so the buffer holds just the startup output;
        // autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            server = IcCubeServer.start(INSTALL);
        } finally {
            // Restored in finally so a failed start does not leave later output captured.
            System.setOut(out);
        }
        log = captured.toString(StandardCharsets.UTF_8);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void logsEachConfigurationAndServesOnTheConfiguredPort() throws Exception {
        assertTrue(log.contains("port : " + port), log);
        assertTrue(log.contains("profile : default / NONE"), log);
        assertTrue(log.contains("-- MCP -----") && log.contains("-- AI -----"), log);
        // No credentials and no session cookie, so the console answers 401 with a Basic challenge
        // naming the realm.
        HttpResponse<String> response = console(HttpClient.newHttpClient(), "AIDiscussions", null);
        assertEquals(401, response.statusCode());
        assertEquals("Basic realm=\"icCube\"", response.headers().firstValue("WWW-Authenticate").orElseThrow());
    }

    @Test
    void signingInOpensASessionAndAWrongPasswordIsRefused() throws Exception {
        // The CookieManager keeps the session cookie between calls. The last request sends no
        // Authorization and gets 200 only because the successful sign-in just before it opened a
        // session.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Both a wrong password and an unknown user are refused with 401, and neither opens a
        // session.
        assertEquals(401, console(client, "AIDiscussions", "admin:wrong").statusCode());
        assertEquals(401, console(client, "AIDiscussions", "nobody:admin").statusCode());
        assertEquals(200, console(client, "AIDiscussions", "admin:admin").statusCode());
        assertEquals(200, console(client, "AIDiscussions", null).statusCode());
    }

    @Test
    void consoleAnswersAdministratorsOnly() throws Exception {
        // No cookie handler, so every call below must authenticate on its own.
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> response = console(client, "AIDiscussions", "admin:admin");
        assertEquals("application/json;charset=utf-8", response.headers().firstValue("Content-Type").orElseThrow());
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        assertEquals("success", json.get("type").getAsString());
        // No discussion exists in this install, so the table holds no row.
        assertEquals(0, json.getAsJsonObject("payload").getAsJsonObject("table").get("totalRowCount").getAsInt());
        assertEquals("AIDiscussions", json.getAsJsonObject("useCase").get("name").getAsString());
        assertEquals("refresh", json.getAsJsonArray("actions").get(0).getAsJsonObject().get("name").getAsString());

        // The demo user authenticates but is not an administrator, hence 403 rather than 401.
        assertEquals(403, console(client, "AIDiscussions", "demo:demo").statusCode());
        // An unknown query name and, below, an unparsable tableOptions value both give 400.
        assertEquals(400, console(client, "Unknown", "admin:admin").statusCode());
        // The appended tableOptions value is a lone brace, which is malformed JSON; console()
        // percent-encodes the brace so the URI is still valid.
        assertEquals(400, console(client, "AIDiscussions&tableOptions={", "admin:admin").statusCode());
    }

    @Test
    void anInvalidConfigurationStopsTheStart(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("bin"));
        Files.createDirectories(dir.resolve("cubes"));
        String xml = Files.readString(INSTALL.toPath().resolve("bin/icCube.xml"));

        // Both limits are inserted before cellCount with the cell limit (5) under the row limit
        // (10), breaking the rule that tidyCellCount must not be lower than tidyRowCount.
        Files.writeString(dir.resolve("bin/icCube.xml"), xml.replace("<cellCount>", "<tidyRowCount>10</tidyRowCount><tidyCellCount>5</tidyCellCount><cellCount>"));
        Exception ex = assertThrows(RuntimeException.class, () -> IcCubeServer.start(dir.toFile()));
        assertEquals("[icCube.xml] tidyCellCount (5) cannot be lower than tidyRowCount (10)", ex.getMessage());

        // A role reference renamed to nobody cannot be resolved and fails as a missing component.
        Files.writeString(dir.resolve("bin/icCube.xml"), xml.replace("role=\"guest\"", "role=\"nobody\""));
        assertEquals("COMPONENT_IS_MISSING [role nobody]", assertThrows(Exception.class, () -> IcCubeServer.start(dir.toFile())).getMessage());

        // Dropping the active attribute and the signIn filter together makes start report the MCP
        // authentication filter as missing.
        Files.writeString(dir.resolve("bin/icCube.xml"), xml.replace("<mcp active=\"true\">", "<mcp>").replace("<filter>signIn</filter>", ""));
        assertEquals("COMPONENT_IS_MISSING [MCP authentication filter]", assertThrows(Exception.class, () -> IcCubeServer.start(dir.toFile())).getMessage());
        // A blank url counts as missing.
        Files.writeString(dir.resolve("bin/icCube.xml"), xml.replace("<url>/mcp</url>", "<url> </url>"));
        assertEquals("COMPONENT_IS_MISSING [url]", assertThrows(Exception.class, () -> IcCubeServer.start(dir.toFile())).getMessage());
        // Forcing AI on while blanking the AI server address reports the AI server as missing.
        Files.writeString(dir.resolve("bin/icCube.xml"), xml.replace("${sys:icCube.ai:-false}", "true").replace("http://localhost:8383", " "));
        assertEquals("COMPONENT_IS_MISSING [AI server]", assertThrows(Exception.class, () -> IcCubeServer.start(dir.toFile())).getMessage());
    }

    /**
     * The query is appended raw except for '{', which URI.create rejects, so it can carry extra
     * parameters such as &tableOptions=. Credentials, when given, go as a preemptive Basic header.
     */
    private static HttpResponse<String> console(HttpClient client, String query, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/icCube/console?query=" + query.replace("{", "%7B")));
        if (credentials != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
