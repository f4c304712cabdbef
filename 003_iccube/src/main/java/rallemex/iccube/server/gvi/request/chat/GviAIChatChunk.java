package rallemex.iccube.server.gvi.request.chat;

/**
 * A chunk of a streamed AI chat response, one JSON line each; its type tells how to read it.
 */
public abstract class GviAIChatChunk {

    private final String type;

    /**
     * Each subclass fixes its own type, e.g. "error" for GviAIChatErrorChunk.
     */
    protected GviAIChatChunk(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
