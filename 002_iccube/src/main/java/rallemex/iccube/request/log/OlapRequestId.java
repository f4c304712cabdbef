package rallemex.iccube.request.log;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Identifies a request in the logs: a number unique in the server's life, the name of the thread
 * that started the request and, when the client gave one, the client's own id.
 */
public final class OlapRequestId {

    /**
     * Shared by every thread; incrementAndGet gives each new id a distinct number without a lock,
     * the first being 1.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final long id;

    private final String threadName;

    @Nullable
    private final String clientId;

    private OlapRequestId(long id, String threadName, @Nullable String clientId) {
        this.id = id;
        this.threadName = threadName;
        this.clientId = clientId;
    }

    /**
     * A new id for the request the current thread starts.
     *
     * @param clientId the id the client gave the request, if any
     */
    public static OlapRequestId getThreadRequestId(@Nullable String clientId) {
        return new OlapRequestId(SEQUENCE.incrementAndGet(), Thread.currentThread().getName(), clientId);
    }

    public long getId() {
        return id;
    }

    public String getThreadName() {
        return threadName;
    }

    @Nullable
    public String getClientId() {
        return clientId;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash rest on the number alone: the thread name and client id never make two
        // ids differ.
        return other instanceof OlapRequestId requestId && id == requestId.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        // For example, "R42" or, with a client id c1, "R42:c1".
        return "R" + id + (clientId != null ? ":" + clientId : "");
    }
}
