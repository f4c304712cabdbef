/*
 * Runs the server on a temporary copy of the install with AI switched on and its AI server address
 * pointed at a local HttpServer front. The front records each request and relays it to
 * AIServerStandIn. Start order matters: AIServerStandIn first, then the front, then the rewritten
 * configuration and the server, and last a console call that signs the shared cookie client in as
 * admin. The tests post conversation messages through /icCube/ai and check streaming, the headers
 * that reach the AI server, three ways a stream is cancelled, and the status rows and 502 when the
 * front is down.
 */
package rallemex.iccube.server.ai;

import rallemex.iccube.request.request.IcCubeRequestCategory;
import rallemex.iccube.request.status.IcCubeRequestStatus;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.server.IcCubeServer;
import rallemex.iccube.server.mcp.MCPKeyProvider;
import rallemex.iccube.server.mcp.MCPToken;
import rallemex.iccube.server.request.processor.ai.AIRequestProcessor;
import rallemex.stubs.ai.AIServerStandIn;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The install/ with AI active (timeout 3 s), its AI server the in-process stand-in behind a front
 * that records what reaches it (and serves /slow itself, a stream that is no conversation's).
 */
class AIServerTest {

    /**
     * Forty words, 196 characters, so a stream cut after its first chunk stays far below its full
     * length.
     */
    private static final String LONG = "one two three four five six seven eight nine ten ".repeat(4);

    /**
     * Shared cookie-keeping client: the console call in start() signs it in, so later requests
     * through it carry the session.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Method and URI of each request the front receives; copy-on-write because front threads add
     * while tests read.
     */
    private static final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Headers of the latest relayed request, written on a front thread and read by the test
     * thread, hence volatile.
     */
    private static volatile Headers seenHeaders;

    @TempDir
    static Path install;
    private static IcCubeServer server;
    private static HttpServer front;
    private static int frontPort;
    private static String standIn;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // AIServerStandIn listens on its own free port, behind the front.
        int standInPort = freePort();
        AIServerStandIn.main(new String[]{String.valueOf(standInPort)});
        standIn = "http://localhost:" + standInPort;
        frontPort = freePort();
        // front() binds frontPort, so that port must be chosen first; keeping it lets the front be
        // rebuilt on the same port after a stop.
        front = front();
        int port = freePort();
        System.setProperty("icCube.port", String.valueOf(port));
        url = "http://localhost:" + port + "/icCube";
        Files.createDirectories(install.resolve("bin"));
        Files.createDirectories(install.resolve("cubes"));
        Files.copy(Path.of("../install/cubes/sales.xml"), install.resolve("cubes/sales.xml"));
        // Three edits to the shipped configuration: AI forced on, the AI server address pointed at
        // the front, and the timeout cut to 3 s so the timeout case runs quickly.
        Files.writeString(install.resolve("bin/icCube.xml"), Files.readString(Path.of("../install/bin/icCube.xml"))
                .replace("${sys:icCube.ai:-false}", "true").replace("http://localhost:8383", "http://localhost:" + frontPort)
                .replace("<timeoutS>300</timeoutS>", "<timeoutS>3</timeoutS>"));
        server = IcCubeServer.start(install.toFile());
        // Only the session cookie matters here; the response is ignored.
        send("/console?query=AIDiscussions", "GET", null, b -> b.header("Authorization", basic()));
    }

    @AfterAll
    static void stop() {
        server.stop();
        front.stop(0);
    }

    @Test
    void aSignedInMessageIsForwardedAndItsChunksStreamedBack() throws Exception {
        // The form Content-Type, X-Client and Proxy-Authorization headers are sent to see which
        // ones get passed on to the AI server.
        HttpResponse<InputStream> response = HTTP.send(request("/ai/conversations/c1/messages?lang=en", "POST", "{\"text\":\"hello big wide world\"}")
                .header("Content-Type", "application/x-www-form-urlencoded").header("X-Client", "abc").header("Proxy-Authorization", "x").header("Authorization", basic()).build(), HttpResponse.BodyHandlers.ofInputStream());
        InputStream body = response.body();
        // Reading one byte waits for the first chunk; the rest must take over half a second more,
        // which shows the answer is streamed rather than buffered whole.
        int first = body.read();
        long firstAt = System.nanoTime();
        String rest = new String(body.readAllBytes());
        assertTrue(System.nanoTime() - firstAt > 500_000_000L, "chunks came at once");
        assertEquals("hello big wide world\n", (char) first + rest);
        assertEquals(200, response.statusCode());

        // The /ai prefix is stripped and the query string kept on the path that reaches the AI
        // server.
        assertTrue(seen.contains("POST /conversations/c1/messages?lang=en"), seen.toString());
        assertEquals("abc", seenHeaders.getFirst("X-Client"));
        // Proxy-Authorization is dropped while X-Client passes through, and Authorization becomes
        // a Bearer token that the MCP key verifies as the admin user's.
        assertNull(seenHeaders.getFirst("Proxy-Authorization"));
        assertEquals("admin", MCPToken.verify(MCPKeyProvider.getOrCreateInstance(), seenHeaders.getFirst("Authorization").substring("Bearer ".length())).getUserName());
        // The key set needed to check that token travels along in X-JWKS.
        assertEquals(MCPKeyProvider.getOrCreateInstance().getJWKS(), seenHeaders.getFirst("X-JWKS"));
    }

    @Test
    void nothingIsForwardedWithoutSessionOrPath() throws Exception {
        // A snapshot of the count, so any request reaching the front would show up as growth.
        int count = seen.size();
        // A fresh client has no session cookie, yet the answer is 200 with an empty body rather
        // than an error.
        HttpResponse<String> noSession = HttpClient.newHttpClient().send(request("/ai/conversations/c2/messages", "POST", "hello").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, noSession.statusCode());
        assertEquals("", noSession.body());
        // A bare /ai with no path after it is also answered empty, even through the signed-in
        // client.
        assertEquals("", send("/ai", "POST", "hello", b -> { }).body());
        assertEquals(count, seen.size());
    }

    @Test
    void cancelNotifiesTheAIServerOrCutsTheStreamLocally() throws Exception {
        IcCubeRequestStatusManager statusManager = server.getApplicationContext().getRequestStatusManager();
        // by its client UUID
        String body = cancelled("/ai/conversations/c3/messages", () -> statusManager.cancelRequest(active().getRequestUUID()));
        // Only a short prefix arrives after the cancel, and the AI server receives a POST to the
        // conversation's cancel path.
        assertTrue(body.startsWith("one") && body.length() < 40, body);
        assertTrue(seen.contains("POST /conversations/c3/cancel"), seen.toString());
        // by its timeout (3 s)
        long start = System.nanoTime();
        // No explicit cancel: the 3 s timeout set in start() cuts the stream within the 6 s bound,
        // and the AI server is told again.
        body = send("/ai/conversations/c4/messages", "POST", LONG, b -> { }).body();
        assertTrue(body.length() < LONG.length() && System.nanoTime() - start < 6_000_000_000L, body);
        assertTrue(seen.contains("POST /conversations/c4/cancel"), seen.toString());
        // by a newer request of its window and widget
        body = cancelled("/ai/conversations/c5/messages?timestamp=1&windowUId=w&widgetUId=x",
                () -> assertEquals("one\n", send("/ai/conversations/c6/messages?timestamp=2&windowUId=w&widgetUId=x", "POST", "one", b -> { }).body()));
        assertTrue(body.length() < 40 && seen.contains("POST /conversations/c5/cancel"), body);
        // not a conversation's messages: cut at once, the AI server is not told
        start = System.nanoTime();
        // /slow is served by the front itself as 40 chunks 250 ms apart, about 10 s; the stream
        // must end within 2 s, and there is no conversation cancel path for it.
        body = cancelled("/ai/slow", () -> statusManager.cancelRequest(active().getRequestUUID()));
        assertTrue(body.length() < 10 && System.nanoTime() - start < 2_000_000_000L, body);
        // asCancelPath turns /conversations/<id>/messages/... into /conversations/<id>/cancel, and
        // gives null for other paths and for an empty id.
        assertEquals(List.of("/conversations/abc/cancel", "null", "null"), List.of(String.valueOf(AIRequestProcessor.asCancelPath("/conversations/abc/messages/42")),
                String.valueOf(AIRequestProcessor.asCancelPath("/slow")), String.valueOf(AIRequestProcessor.asCancelPath("/conversations//messages"))));
    }

    @Test
    void statusShowsTheAIServerAndA502WhenItIsDown() throws Exception {
        // Expected rows: fixed Endpoint, Server and Status rows, then one row per entry of the
        // /ping answer, labelled Version for the "version" key and Build Date otherwise.
        String ping = HTTP.send(HttpRequest.newBuilder(URI.create(standIn + "/ping")).build(), HttpResponse.BodyHandlers.ofString()).body();
        StringBuilder rows = new StringBuilder("[[\"Endpoint\",\"/ai/*\"],[\"Server\",\"http://localhost:" + frontPort + "\"],[\"Status\",\"Endpoint OK\"]");
        JsonParser.parseString(ping).getAsJsonObject().entrySet().forEach(entry ->
                rows.append(",[\"").append(entry.getKey().equals("version") ? "Version" : "Build Date").append("\",").append(entry.getValue()).append("]"));
        assertEquals(rows + "]", statusRows());

        // With the front stopped, the AI server address no longer answers.
        front.stop(0);
        try {
            HttpResponse<String> response = send("/ai/conversations/c7/messages", "POST", "hello", b -> { });
            assertEquals(502, response.statusCode());
            assertTrue(response.body().contains("AI processing error"), response.body());
            assertTrue(statusRows().endsWith("[\"Status\",\"Endpoint not reachable\"]]"), statusRows());
        } finally {
            // Rebuilt in finally on the same frontPort so later tests and stop() still find a
            // running front.
            front = front();
        }
    }

    /**
     * Each row's cells array as JSON, joined into one list string without spaces so it compares
     * with the expected text.
     */
    private static String statusRows() throws Exception {
        return JsonParser.parseString(send("/console?query=AIServerStatus", "GET", null, b -> { }).body()).getAsJsonObject().getAsJsonObject("payload")
                .getAsJsonObject("table").getAsJsonArray("rows").asList().stream().map(row -> row.getAsJsonObject().get("cells").toString()).toList().toString().replace(", ", ",");
    }

    /**
     * The body of a long stream on path, cancelled once its first chunk came.
     */
    private static String cancelled(String path, ThrowingRunnable cancel) throws Exception {
        // get() returns once the headers are in; the InputStream body can be read while the answer
        // is still streaming.
        CompletableFuture<HttpResponse<InputStream>> response = HTTP.sendAsync(request(path, "POST", LONG).build(), HttpResponse.BodyHandlers.ofInputStream());
        InputStream body = response.get().body();
        int first = body.read();
        // The cancel runs only after the first chunk arrived, so the request is active and some
        // output exists.
        cancel.run();
        // The first byte is put back in front of the rest so the whole received body is returned.
        return (char) first + new String(body.readAllBytes());
    }

    /**
     * Takes the first active AI request and throws if there is none; callers use it while a stream
     * is open.
     */
    private static IcCubeRequestStatus active() {
        return server.getApplicationContext().getRequestStatusManager().getRequests().stream()
                .filter(status -> status.getRequest().getCategory() == IcCubeRequestCategory.AI).findFirst().orElseThrow();
    }

    /**
     * Lets the cancel action throw checked exceptions, such as those from send.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static HttpRequest.Builder request(String path, String method, String body) {
        // A null body sends no body at all.
        return HttpRequest.newBuilder(URI.create(url + path)).method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
    }

    private static HttpResponse<String> send(String path, String method, String body, Consumer<HttpRequest.Builder> headers) throws Exception {
        HttpRequest.Builder request = request(path, method, body);
        headers.accept(request);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String basic() {
        // The admin credentials used for the console sign-in and the message posts.
        return "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
    }

    private static int freePort() throws IOException {
        // Port 0 takes a free port, which is released on close for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Records each request, then passes it (with its token and key set) to the stand-in and streams
     * its answer back chunk by chunk; /slow streams a chunk every 250 ms itself.
     */
    private static HttpServer front() throws IOException {
        // A backlog of 0 selects the system default.
        HttpServer front = HttpServer.create(new InetSocketAddress(frontPort), 0);
        front.createContext("/", exchange -> {
            try (exchange) {
                URI uri = exchange.getRequestURI();
                // Recorded before anything else, so /slow and failed relays appear too.
                seen.add(exchange.getRequestMethod() + " " + uri);
                OutputStream out = exchange.getResponseBody();
                if (uri.getPath().equals("/slow")) {
                    // Length 0 selects chunked transfer, so each flush goes out at once.
                    exchange.sendResponseHeaders(200, 0);
                    // The sleep runs in the update clause, after each write: 40 one-byte chunks
                    // unless the peer closes first and a write throws.
                    for (int i = 0; i < 40; i++, Thread.sleep(250)) {
                        out.write('x');
                        out.flush();
                    }
                    return;
                }
                // Only relayed requests update seenHeaders.
                seenHeaders = exchange.getRequestHeaders();
                byte[] body = exchange.getRequestBody().readAllBytes();
                HttpRequest.Builder forward = HttpRequest.newBuilder(URI.create(standIn + uri))
                        .method(exchange.getRequestMethod(), body.length > 0 ? HttpRequest.BodyPublishers.ofByteArray(body) : HttpRequest.BodyPublishers.noBody());
                // Only these two headers are passed on to AIServerStandIn; all others stop at the
                // front.
                for (String name : List.of("Authorization", "X-JWKS")) {
                    if (seenHeaders.getFirst(name) != null) {
                        forward.header(name, seenHeaders.getFirst(name));
                    }
                }
                HttpResponse<InputStream> response = HttpClient.newHttpClient().send(forward.build(), HttpResponse.BodyHandlers.ofInputStream());
                // Chunked again, copying the answer in reads of up to 256 bytes with a flush after
                // each, so its pacing survives the relay.
                exchange.sendResponseHeaders(response.statusCode(), 0);
                byte[] buffer = new byte[256];
                try (InputStream in = response.body()) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        // Virtual threads let a long /slow stream and the relays run side by side.
        front.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        front.start();
        return front;
    }
}
