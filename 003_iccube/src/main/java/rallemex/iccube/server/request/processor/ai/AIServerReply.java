package rallemex.iccube.server.request.processor.ai;

/**
 * The reply type of an AI request: none is built, the AI server's answer is streamed to the client.
 */
public class AIServerReply {
}
