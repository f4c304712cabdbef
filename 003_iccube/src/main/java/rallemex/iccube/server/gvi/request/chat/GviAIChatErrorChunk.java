package rallemex.iccube.server.gvi.request.chat;

/**
 * The chunk that ends a streamed chat on an error: its code and message.
 */
public class GviAIChatErrorChunk extends GviAIChatChunk {

    private final String code;

    private final String message;

    public GviAIChatErrorChunk(String code, String message) {
        // The type "error" is what tells this chunk apart from the other chunk kinds.
        super("error");
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
