package rallemex.iccube.request.log;

import org.jetbrains.annotations.Nullable;

/**
 * What the logs need to know of a request: its id and whether (and how much) to log it.
 */
public class OlapRequestInfo {

    private final OlapRequestId requestId;

    @Nullable
    private final OlapChattyRequest chattyRequest;

    @Nullable
    private final OlapRequestVerbosity verbosity;

    /**
     * Nothing is checked here: a null chattyRequest means a regular request, and a null verbosity
     * leaves the choice to the loggers.
     */
    public OlapRequestInfo(OlapRequestId requestId, @Nullable OlapChattyRequest chattyRequest, @Nullable OlapRequestVerbosity verbosity) {
        this.requestId = requestId;
        this.chattyRequest = chattyRequest;
        this.verbosity = verbosity;
    }

    public OlapRequestId getRequestId() {
        return requestId;
    }

    /**
     * The kind of chatty request this is; null for a regular one.
     */
    @Nullable
    public OlapChattyRequest isChattyRequest() {
        // Returns the kind, not a boolean.
        return chattyRequest;
    }

    @Nullable
    public OlapRequestVerbosity getVerbosity() {
        return verbosity;
    }

    @Override
    public String toString() {
        // The logs show a request by its id alone.
        return requestId.toString();
    }
}
