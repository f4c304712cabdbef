package rallemex.stubs.ai;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AI server that can't be had: a small HTTP server answering what the AI proxy
 * (AIRequestProcessor) and AIComponent.ping() send it.
 * <ul>
 *     <li>GET /ping: JSON {"version", "buildDate"} read from this jar's manifest (no token);</li>
 *     <li>POST /conversations/{id}/messages[/...]: streams the words of the posted message back,
 *     one flushed chunk per word with a short pause between them, until done or cancelled;</li>
 *     <li>POST /conversations/{id}/cancel: ends the running streams of that conversation.</li>
 * </ul>
 * The conversation requests need an "Authorization: Bearer" RS256 token whose signature checks
 * against the X-JWKS header's key set; the cancel request carries no X-JWKS header, so a request
 * without one is checked against the keys of the tokens already accepted. A bad token gets 401.
 * <p>
 * Start: java -jar stubs/target/stubs-9.4.3.jar &lt;port&gt;
 */
public class AIServerStandIn {

    private static final Pattern CONVERSATION_PATTERN = Pattern.compile(
        "^/conversations/([^/]+)/(messages(?:/.*)?|cancel)$"
    );

    private static final Duration CHUNK_PAUSE = Duration.ofMillis(250);

    /**
     * Keys of the tokens already accepted, by key id.
     */
    private final Map<String, JWK> knownKeys = new ConcurrentHashMap<>();

    /**
     * Cancel flags of the running streams, by conversation id.
     */
    private final Map<String, Set<AtomicBoolean>> streams = new ConcurrentHashMap<>();

    private final byte[] pingAnswer;

    private AIServerStandIn(byte[] pingAnswer) {
        this.pingAnswer = pingAnswer;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: AIServerStandIn <port>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        AIServerStandIn standIn = new AIServerStandIn(pingAnswer());
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", standIn::handle);
        // a stream holds its thread until done: each exchange gets its own so a cancel is served
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        System.out.println("AI server stand-in listening on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/ping")) {
                if (!method.equals("GET")) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, pingAnswer.length);
                exchange.getResponseBody().write(pingAnswer);
                return;
            }
            Matcher matcher = CONVERSATION_PATTERN.matcher(path);
            if (!matcher.matches()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!method.equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!verifyToken(exchange)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String conversationId = matcher.group(1);
            if (matcher.group(2).equals("cancel")) {
                cancel(exchange, conversationId);
            } else {
                streamReply(exchange, conversationId);
            }
        }
    }

    private boolean verifyToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        try {
            String jwks = exchange.getRequestHeaders().getFirst("X-JWKS");
            JWKSet keys = jwks != null ? JWKSet.parse(jwks) : new JWKSet(List.copyOf(knownKeys.values()));
            // signature (RS256, key chosen by the token's key id) and the exp / nbf times
            DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
            processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.RS256, new ImmutableJWKSet<>(keys)));
            processor.process(authorization.substring("Bearer ".length()), null);
            for (JWK key : keys.getKeys()) {
                if (key.getKeyID() != null) {
                    knownKeys.put(key.getKeyID(), key);
                }
            }
            return true;
        } catch (ParseException | BadJOSEException | JOSEException ex) {
            System.out.println("[AI stand-in] token refused : " + ex.getMessage());
            return false;
        }
    }

    private void streamReply(HttpExchange exchange, String conversationId) throws IOException {
        String message = messageText(exchange.getRequestBody().readAllBytes());
        String[] words = message.isBlank() ? new String[0] : message.trim().split("\\s+");

        AtomicBoolean cancelled = new AtomicBoolean();
        streams.computeIfAbsent(conversationId, id -> ConcurrentHashMap.newKeySet()).add(cancelled);
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; i < words.length && !cancelled.get(); i++) {
                if (i > 0) {
                    Thread.sleep(CHUNK_PAUSE);
                    if (cancelled.get()) {
                        break;
                    }
                }
                String chunk = (i > 0 ? " " : "") + words[i] + (i == words.length - 1 ? "\n" : "");
                out.write(chunk.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            streams.computeIfPresent(conversationId, (id, flags) -> {
                flags.remove(cancelled);
                return flags.isEmpty() ? null : flags;
            });
        }
    }

    /**
     * A JSON object body gives its string values joined by a space; any other body is taken as
     * text.
     */
    private static String messageText(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (!text.trim().startsWith("{")) {
            return text;
        }
        try {
            List<String> values = new ArrayList<>();
            for (Object value : JSONObjectUtils.parse(text).values()) {
                if (value instanceof String s) {
                    values.add(s);
                }
            }
            return String.join(" ", values);
        } catch (ParseException ex) {
            return text;
        }
    }

    /**
     * 204 when a running stream of the conversation was ended, 404 when none was running.
     */
    private void cancel(HttpExchange exchange, String conversationId) throws IOException {
        Set<AtomicBoolean> flags = streams.get(conversationId);
        boolean any = false;
        if (flags != null) {
            for (AtomicBoolean flag : flags) {
                flag.set(true);
                any = true;
            }
        }
        exchange.sendResponseHeaders(any ? 204 : 404, -1);
    }

    /**
     * Version and build date from the manifest of the jar holding this class; a field is left out
     * when run from a folder of classes (no manifest).
     */
    private static byte[] pingAnswer() throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            Path location = Path.of(AIServerStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(location)) {
                try (JarFile jar = new JarFile(location.toFile())) {
                    Manifest manifest = jar.getManifest();
                    if (manifest != null) {
                        Attributes attributes = manifest.getMainAttributes();
                        String version = attributes.getValue("Implementation-Version");
                        String buildDate = attributes.getValue("Built-Date");
                        if (version != null) {
                            answer.put("version", version);
                        }
                        if (buildDate != null) {
                            answer.put("buildDate", buildDate);
                        }
                    }
                }
            }
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
        return JSONObjectUtils.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
    }
}
