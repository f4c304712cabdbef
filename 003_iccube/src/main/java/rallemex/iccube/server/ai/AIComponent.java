/*
 * Holds the AI chat proxy's configuration and builds its request processor once, in the
 * constructor, from that configuration and the application context's task executor and request
 * status manager, so every request goes through the same processor. ping checks the AI server on
 * its own: it sends a GET to the server's base URL plus "/ping", bounded by the connect timeout,
 * and parses the body as a JSON map only when the status is 200.
 */
package rallemex.iccube.server.ai;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.request.processor.ai.AIRequestProcessor;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The AI chat proxy: its configuration and the processor its servlet hands the requests to.
 */
public class AIComponent {

    private final AIComponentConfiguration configuration;
    private final AIRequestProcessor processor;

    public AIComponent(IcCubeServerApplicationContext applicationContext, AIComponentConfiguration configuration) {
        this.configuration = configuration;
        // The application context must already hold its executor and status manager, because they
        // are read here and kept by the processor.
        this.processor = new AIRequestProcessor(configuration, applicationContext.getTaskExecutor(), applicationContext.getRequestStatusManager());
    }

    public AIComponentConfiguration getConfiguration() {
        return configuration;
    }

    public AIRequestProcessor getProcessor() {
        return processor;
    }

    /**
     * What the AI server's GET /ping answers (version, buildDate); null when it can't be reached or
     * answers no 200.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, Object> ping() {
        // The one timeout bounds both the connection and the whole request; with the default
        // connectTimeoutS of 10, each waits at most 10 seconds.
        Duration timeout = Duration.ofSeconds(configuration.getConnectTimeoutS());
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build()) {
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(configuration.getServer() + "/ping")).timeout(timeout).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Gson reads a raw Map, so JSON numbers come back as Double; any status other than 200
            // gives null, as an unreachable server does.
            return response.statusCode() == 200 ? new Gson().fromJson(response.body(), Map.class) : null;
        } catch (Exception ex) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for the callers to see.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            OlapLoggers.AI.info("[AI] ping error : " + ex.getMessage());
            return null;
        }
    }
}
