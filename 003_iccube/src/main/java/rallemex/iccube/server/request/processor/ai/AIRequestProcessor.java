/*
 * Relays an HTTP request from this servlet path to a configured AI server and streams the answer
 * back. The method, raw path, query, body and end-to-end headers are copied, a bearer token and an
 * X-JWKS header are added, and the upstream body is written back chunk by chunk with a flush after
 * each chunk. The public processAIRequest registers the request with the status manager and
 * request tracker, handing over a cancel callback; the private overload does the forwarding. On
 * cancel, conversation message paths first notify the AI server and wait a short grace period.
 * Otherwise, or when the request has not finished by then, the shared AIServerRequestContext is
 * flagged cancelled and its upstream stream is closed to unblock the read loop. The GVI response
 * factories all throw, because the reply goes straight to the servlet response.
 */
package rallemex.iccube.server.request.processor.ai;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapChattyRequest;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.log.OlapRequestTracker;
import rallemex.iccube.request.log.OlapRequestVerbosity;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.server.ai.AIComponentConfiguration;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.gvi.request.common.GviResponse;
import rallemex.iccube.server.mcp.MCPKeyProvider;
import rallemex.iccube.server.mcp.MCPToken;
import rallemex.iccube.server.mcp.MCPTokenClaimsSet;
import rallemex.iccube.server.mcp.MCPUtils;
import rallemex.iccube.server.request.executor.IcCubeServerTaskExecutor;
import rallemex.iccube.server.request.processor.common.IcCubeRequestProcessor;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequest;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequestContext;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequestReply;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class AIRequestProcessor
    extends IcCubeRequestProcessor<
        GviResponse,
        IcCubeGviServerRequest,
        IcCubeGviServerRequestReply,
        IcCubeGviServerRequestContext> {
    /**
     * Matches only paths that start with "/conversations/", have one id segment without a slash,
     * then "/messages", with anything after a further slash. "/conversations/42/messages/stream"
     * captures "42"; "/conversations/a/b/messages" and "/conversations/42/messagesX" do not match.
     */
    private static final Pattern CONVERSATION_MESSAGES_PATTERN = Pattern.compile(
        "^/conversations/([^/]+)/messages(?:/.*)?$"
    );

    /**
     * How long the cancel thread waits after notifying the AI server before it forces a local
     * cancel.
     */
    private static final Duration CANCEL_GRACE_PERIOD = Duration.ofSeconds(1);

    /**
     * One pool per processor instance, despite the constant-style name. Cancel-notification
     * callbacks run here, so the grace-period sleep ties up these threads rather than the HTTP
     * client's.
     */
    private final ExecutorService CANCEL_EXECUTOR = Executors.newCachedThreadPool();

    // headers not forwarded between the client and the AI server (in either direction)
    private static final Set<String> HOP_BY_HOP_HEADERS = Set.of(
        "authorization",
        "connection",
        "content-length",
        "expect",
        "host",
        "keep-alive",
        "proxy-authenticate",
        "proxy-authorization",
        "proxy-connection",
        "te",
        "trailers",
        "transfer-encoding",
        "upgrade"
    );

    /**
     * Null when the key provider could not be created in the constructor; every request is then
     * dropped before any status or body is written.
     */
    @Nullable
    private final MCPKeyProvider keys;

    /**
     * Base that the raw path info and query are appended to by plain string concatenation, with no
     * separator added.
     */
    private final String server;
    /**
     * Shared by forwarded requests and cancel notifications; fixed to HTTP/1.1, with the connect
     * timeout taken from configuration.
     */
    private final HttpClient client;
    /**
     * Overall timeout in seconds for a forwarded request; cancel notifications use a fixed 10
     * seconds instead.
     */
    private final int timeoutS;

    /**
     * A failure to obtain the keys is logged and swallowed, so the processor is still built but
     * answers nothing.
     */
    public AIRequestProcessor(AIComponentConfiguration configuration,
                              IcCubeServerTaskExecutor taskExecutor,
                              IcCubeRequestStatusManager statusManager) {
        super(taskExecutor, statusManager);
        MCPKeyProvider keys;
        try {
            keys = MCPKeyProvider.getOrCreateInstance();
        } catch (Exception ex) {
            OlapLoggers.AI.error("[AI] keys error", ex);
            keys = null;
        }
        this.keys = keys;
        this.server = configuration.getServer();
        this.timeoutS = configuration.getTimeoutS();
        this.client = HttpClient.newBuilder()
                                .connectTimeout(Duration.ofSeconds(configuration.getConnectTimeoutS()))
                                .version(HttpClient.Version.HTTP_1_1)
                                .build();
    }

    public void processAIRequest(HttpServletRequest httpRequest,
                                 HttpServletResponse httpResponse) {
        if (keys == null) {
            OlapLoggers.AI_REQUEST.debug("[AI] request received wo/ any keys %s".formatted(httpRequest.getRequestURI()));
            return;
        }
        // getSession(false) never creates a session, so a request without an existing session is
        // dropped with nothing written.
        HttpSession session = httpRequest.getSession(false);
        if (session == null) {
            OlapLoggers.AI_REQUEST.debug("[AI] request received wo/ any session %s".formatted(httpRequest.getRequestURI()));
            return;
        }
        OlapLoggers.AI_REQUEST.debug("[AI] [session:%s] request received %s"
                                         .formatted(session.getId(), httpRequest.getRequestURI()));
        try {
            IcCubeServerSessionContext sessionContext = IcCubeServerSessionContext.getOrCreateSessionContext(httpRequest);
            String sessionId = sessionContext.getSessionId();
            OlapRequestId requestId = OlapRequestId.getThreadRequestId(null);
            AIServerRequest request = new AIServerRequest(
                requestId,
                httpRequest);
            AIServerRequestContext requestContext = new AIServerRequestContext(sessionContext, request);
            // Captured here because the cancel callback runs on another thread and reports this
            // thread's name in its logs.
            Thread worker = Thread.currentThread();
            OlapChattyRequest chattyRequest = request.isChattyRequest();
            OlapRequestVerbosity verbosity = request.getVerbosity();
            OlapRequestInfo requestInfo = new OlapRequestInfo(
                requestId,
                chattyRequest,
                verbosity);
            // Each start call is paired with an end call in a nested finally: tracker start with
            // onRequestProcessDone, and status-manager receipt with onRequestProcessingCompleted.
            // The end calls therefore run even when forwarding throws.
            OlapRequestTracker.onRequestProcessStarted(sessionId, requestInfo, request.getTrackingInfo());
            try {
                String userName = requestContext.getUserName();
                OlapTenant userTenant = requestContext.getUserTenant();
                // The status manager may invoke this callback from another thread while this
                // thread is still inside the streaming loop; all shared state lives in
                // requestContext.
                statusManager.onRequestReceived(sessionId, userName, userTenant, request, () -> cancel(worker, sessionId, requestContext));
                try {
                    statusManager.onRequestProcessingStarted(request);
                    processAIRequest(requestContext, request, httpResponse);
                } finally {
                    // Passes a null reply because the answer was already written directly to the
                    // servlet response.
                    statusManager.onRequestProcessingCompleted(sessionId, request, null);
                }
            } finally {
                OlapRequestTracker.onRequestProcessDone(requestInfo);
            }
        } finally {
            OlapLoggers.AI_REQUEST.debug("[AI] [session:%s] request completed"
                                             .formatted(session.getId()));
        }
    }

    /**
     * Returns without writing anything when there is no path beyond the servlet path. Backend
     * failures before any byte is sent become a 502; failures after the headers are flushed only
     * end the stream.
     */
    private void processAIRequest(AIServerRequestContext requestContext,
                                  AIServerRequest request,
                                  HttpServletResponse httpResponse) {
        HttpServletRequest httpRequest = request.getHttpRequest();
        // Uses the raw, still-encoded path so that URI.create below receives valid escapes; the
        // decoded form could contain characters a URI cannot hold.
        String pathInfo = getRawPathInfo(httpRequest);
        if (CdStringUtils.isNullOrBlank(pathInfo)) {
            return;
        }
        String queryString = httpRequest.getQueryString();
        // Built before the try block, so an exception from URI.create reaches the caller instead
        // of becoming a 502. Path "/conversations/7/messages" with query "a=1" gives server +
        // "/conversations/7/messages?a=1".
        URI targetURI = URI.create(this.server + pathInfo + (CdStringUtils.isNotNullAndNotBlank(queryString) ? "?" + queryString : ""));

        HttpResponse<InputStream> targetResponse;
        IcCubeServerSessionContext sessionContext = requestContext.getSessionContext();
        String sessionId = sessionContext.getSessionId();
        OlapLoggers.AI_REQUEST.debug("[AI] [session:%s] forwarding request to %s".formatted(sessionId, httpRequest.getRequestURI()));
        try {
            // The whole request body is buffered in memory; an empty body is sent with noBody
            // rather than an empty byte publisher.
            byte[] body = httpRequest.getInputStream().readAllBytes();
            HttpRequest.Builder builder = HttpRequest
                .newBuilder(targetURI)
                .timeout(Duration.ofSeconds(timeoutS))
                .method(
                    httpRequest.getMethod(),
                    body.length > 0 ? HttpRequest.BodyPublishers.ofByteArray(body) : HttpRequest.BodyPublishers.noBody());
            // Names are lower-cased before the lookup because header names are case-insensitive.
            // Every value of a multi-valued header is added. "authorization" is in the excluded
            // set, so the client's own credentials never reach the AI server; the bearer token
            // below replaces them.
            httpRequest.getHeaderNames().asIterator().forEachRemaining(name -> {
                if (!HOP_BY_HOP_HEADERS.contains(name.toLowerCase())) {
                    httpRequest.getHeaders(name).asIterator().forEachRemaining(value -> builder.header(name, value));
                }
            });
            // A non-blank dev token takes precedence over a token minted from the keys and the
            // claims of this request context. Only the minted token's length is logged.
            String devTokenS = MCPUtils.getDevTokenS();
            String tokenS;
            if (CdStringUtils.isNotNullAndNotBlank(devTokenS)) {
                tokenS = devTokenS;
            } else {
                tokenS = MCPToken.create(keys, MCPTokenClaimsSet.create(keys.getCrypto(), requestContext));
                OlapRolePermissions perms = requestContext.getCurrentPermissions();
                OlapLoggers.AI_REQUEST.debug("[AI] [session:%s] [perms:%s] request w/ bearer token %s"
                                                 .formatted(sessionId, perms.getMCPContext(), CdStringUtils.formatNice(tokenS.length())));
            }
            builder.header("Authorization", ("Bearer " + tokenS));
            // Sent in both branches, including when the dev token is used.
            builder.header("X-JWKS", keys.getJWKS());
            // Blocks until the response headers arrive or the timeout fires; the body is kept as a
            // stream so it can be relayed as it is produced.
            targetResponse = client.send(
                builder.build(),
                HttpResponse.BodyHandlers.ofInputStream()
            );
        } catch (IOException | InterruptedException | RuntimeException ex) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up can still see it.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            OlapLoggers.AI_REQUEST.error("[AI] [session:%s] backend error : %s"
                                             .formatted(sessionId,
                                                        ex.getMessage()),
                                         ex);
            // Nothing has been written to the client at this point, so this normally produces a
            // 502.
            sendErrorQuietly(httpResponse);
            return;
        }

        // Try-with-resources closes the upstream stream on every exit, including break and
        // exceptions.
        try (InputStream targetResponseStream = targetResponse.body()) {
            // registered so that a cancel can close it and unblock the read below
            requestContext.registerUpstreamStream(targetResponseStream);
            int status = targetResponse.statusCode();
            if (OlapLoggers.AI_REQUEST.isDebugEnabled()) {
                OlapLoggers.AI_REQUEST.debug("[AI] [session:%s] response status %s".formatted(sessionId, status));
            }
            // The upstream status is passed through as is, error codes included.
            httpResponse.setStatus(status);
            // Uses the same exclusion set, so content-length and transfer-encoding are dropped and
            // the servlet container chooses the response framing.
            targetResponse.headers().map().forEach((name, values) -> {
                if (!HOP_BY_HOP_HEADERS.contains(name.toLowerCase())) {
                    values.forEach(value -> httpResponse.addHeader(name, value));
                }
            });
            // Asks a buffering reverse proxy in front of this server not to buffer, so chunks keep
            // reaching the client one by one.
            httpResponse.setHeader("X-Accel-Buffering", "no");
            // Commits the status and headers before the first body byte. From here on
            // sendErrorQuietly does nothing, because the response is committed.
            httpResponse.flushBuffer();
            OutputStream httpResponseStream = httpResponse.getOutputStream();
            // 8 KiB chunks, each flushed right away so incremental output such as streamed tokens
            // reaches the client without waiting for more data.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = targetResponseStream.read(buffer)) != -1) {
                // Checked after each read returns, so the chunk just read is dropped on cancel.
                // When the cancel closes the stream during a read, the read throws instead and
                // control goes to the catch below.
                if (requestContext.isCancelled()) {
                    OlapLoggers.AI_REQUEST.info("[AI] [session:%s] request cancelled : stream interrupted".formatted(sessionId));
                    break;
                }
                httpResponseStream.write(buffer, 0, bytesRead);
                httpResponseStream.flush();
                httpResponse.flushBuffer();
            }
            httpResponseStream.flush();
        } catch (IOException | RuntimeException ex) {
            // An exception caused by the cancel closing the stream is logged as info, not as an
            // error.
            if (requestContext.isCancelled()) {
                OlapLoggers.AI_REQUEST.info("[AI] [session:%s] streaming interrupted on cancel : %s"
                                                .formatted(sessionId, ex.getMessage()), ex);
            } else {
                OlapLoggers.AI_REQUEST.error("[AI] [session:%s] streaming error : %s"
                                                 .formatted(sessionId, ex.getMessage()), ex);
            }
            sendErrorQuietly(httpResponse);
        } finally {
            OlapLoggers.AI_REQUEST.info("[AI] [session:%s] forwarding request to %s completed"
                                            .formatted(sessionId, httpRequest.getRequestURI()));
            // Unregisters the stream before marking the request done, so a later cancel has
            // nothing to close. markAsDone lets the grace-period check see that the request
            // finished without a forced cancel.
            requestContext.registerUpstreamStream(null);
            requestContext.markAsDone();
        }
    }

    /**
     * Sends a 502 only while the response is still uncommitted; an IOException from sendError is
     * swallowed.
     */
    private static void sendErrorQuietly(HttpServletResponse httpResponse) {
        try {
            if (!httpResponse.isCommitted()) {
                httpResponse.sendError(HttpServletResponse.SC_BAD_GATEWAY, "AI processing error");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Each of these GVI response factories throws, because this processor writes its reply
     * straight to the servlet response and builds no GviResponse.
     */
    @Override
    protected GviResponse createSuccessResponse(IcCubeGviServerRequestContext requestContext,
                                                IcCubeGviServerRequest request,
                                                IcCubeGviServerRequestReply reply) {
        throw new RuntimeException("internal error : inconsistent createSuccessResponse usage");
    }

    @Override
    protected GviResponse createCancelledResponse(IcCubeGviServerRequestContext requestContext,
                                                  IcCubeGviServerRequest request,
                                                  boolean onTimeout,
                                                  @Nullable String extraInfo) {
        throw new RuntimeException("internal error : inconsistent createCancelledResponse usage");
    }

    @Override
    protected GviResponse createExceptionResponseEx(IcCubeGviServerRequestContext requestContext,
                                                    IcCubeGviServerRequest request,
                                                    Throwable exception) {
        throw new RuntimeException("internal error : inconsistent createExceptionResponseEx usage");
    }

    @Override
    protected GviResponse createMissingReplyResponse(IcCubeGviServerRequestContext requestContext,
                                                    IcCubeGviServerRequest request) {
        throw new RuntimeException("internal error : inconsistent createMissingReplyResponse usage");
    }

    /**
     * Reached only through the callback registered after the keys null-check, so keys is non-null
     * here. Paths that do not map to a cancel path are cancelled locally at once.
     */
    protected void cancel(Thread worker, String sessionId, AIServerRequestContext requestContext) {
        String path = getRawPathInfo(requestContext.getRequest().getHttpRequest());
        String cancelPath = asCancelPath(path);
        if (cancelPath == null) {
            cancelLocal(worker, sessionId, requestContext);
            return;
        }
        try {
            URI uri = URI.create(this.server + cancelPath);
            OlapLoggers.AI_REQUEST.info("[AI] [session:%s] cancel requested - notifying the AI server %s ".formatted(sessionId, uri));
            String devTokenS = MCPUtils.getDevTokenS();
            // The dev token again wins when it is non-blank; otherwise a token is built from the
            // cancel-specific claims set.
            String tokenS = CdStringUtils.isNullOrBlank(devTokenS) ? MCPToken.create(keys, MCPTokenClaimsSet.createForCancel()) : devTokenS;
            HttpRequest req = HttpRequest
                .newBuilder(uri)
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.noBody())
                .header("Authorization", "Bearer " + tokenS)
                .build();
            // Returns without waiting, so the caller of the cancel is not blocked. After 10
            // seconds orTimeout fails the future with a timeout, which is logged as a notification
            // error and then follows the same grace-period path.
            client.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .orTimeout(10, TimeUnit.SECONDS)
                .whenCompleteAsync((response, err) -> {
                    if (err != null) {
                        OlapLoggers.AI_REQUEST.info("[AI] [session:%s] cancel requested - AI server notification error".formatted(sessionId), err);
                    } else {
                        OlapLoggers.AI_REQUEST.info("[AI] [session:%s] cancel requested - AI server notification completed %s"
                                                        .formatted(sessionId, response.statusCode()));
                    }
                    // For example, if the AI server stops the conversation and the streaming loop
                    // ends within the 1-second grace period, isDone is true and no local cancel
                    // happens.
                    if (waitForNaturalTermination(worker, requestContext)) {
                        OlapLoggers.AI_REQUEST.info("[AI] [session:%s] cancel requested - thread naturally completed %s ".formatted(sessionId, worker.getName()));
                        return;
                    }
                    cancelLocal(worker, sessionId, requestContext);
                }, CANCEL_EXECUTOR);
        } catch (Exception ex) {
            OlapLoggers.AI_REQUEST.info("[AI] [session:%s] cancel requested - AI server notification error %s ".formatted(sessionId, this.server), ex);
            cancelLocal(worker, sessionId, requestContext);
        }
    }

    /**
     * The flag is set before the stream is closed, so the exception that the close causes in the
     * worker's blocked read is seen as a cancel. The worker thread is stopped through that flag
     * and the close, not by Thread.interrupt.
     */
    protected void cancelLocal(Thread worker, String sessionId, AIServerRequestContext requestContext) {
        OlapLoggers.AI_REQUEST.info("[AI] [session:%s] cancel requested - interrupting the thread %s ".formatted(sessionId, worker.getName()));
        requestContext.markAsCancelled();
        requestContext.closeUpstreamStreamQuietly();
    }

    /**
     * An interrupted sleep is ignored and the state is checked at once. A request already
     * cancelled locally also counts as done here.
     */
    private static boolean waitForNaturalTermination(Thread worker, AIServerRequestContext requestContext) {
        try {
            Thread.sleep(CANCEL_GRACE_PERIOD);
        } catch (InterruptedException ignored) {
        }
        return requestContext.isDone();
    }

    /**
     * The path info as the client encoded it (getPathInfo() decodes it, e.g. "%20" into a space a
     * URI can't hold); empty when there is none.
     */
    private static String getRawPathInfo(HttpServletRequest httpRequest) {
        // A request URI "/ctx/ai/conversations/7/messages" with context path "/ctx" and servlet
        // path "/ai" gives "/conversations/7/messages".
        return httpRequest.getRequestURI().substring(httpRequest.getContextPath().length() + httpRequest.getServletPath().length());
    }

    /**
     * Maps a ".../conversations/{id}/messages..." path to the matching ".../conversations/{id}/cancel" path,
     * or null when the path is not a conversation messages one.
     */
    @Nullable
    public static String asCancelPath(String path) {
        // No path yields no cancel path, so the caller falls back to a local cancel.
        if (path == null) {
            return null;
        }
        Matcher matcher = CONVERSATION_MESSAGES_PATTERN.matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        // "/conversations/42/messages/stream" maps to "/conversations/42/cancel"; any trailing
        // part of the path is dropped.
        return "/conversations/" + matcher.group(1) + "/cancel";
    }
}
