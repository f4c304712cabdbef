package rallemex.iccube.request.request;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.log.OlapChattyRequest;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestVerbosity;
import rallemex.iccube.request.status.IcCubeActiveRequestManager.GviInfo;
import rallemex.iccube.request.status.IcCubeCancellable;

import java.time.Duration;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A request received by the server (AI, MCP, console, ...): a subclass gives its properties (the
 * parameters the client sent). The request is known by its client UUID while it is active; it
 * carries its timeout and its cancel state, which the cancelling and timeout managers act on.
 */
public abstract class IcCubeRequest {

  private final OlapRequestId requestId;

  private final IcCubeRequestCategory category;

  private final IcCubeRequestKind kind;

  private final String clientUUID;

  /**
   * Read and written without the lock; volatile makes a set visible to other threads.
   */
  @Nullable
  private volatile Duration timeout;

  @Nullable
  private volatile String schemaName;

  /**
   * The job and both cancel flags are read and written only under this object's monitor.
   */
  @Nullable
  private IcCubeCancellable cancellable;

  private boolean cancelled;

  private boolean cancelledOnTimeout;

  /**
   * @param clientUUID the UUID the client gave the request; null when it gave none, the request
   *                   then gets a random one
   */
  protected IcCubeRequest(OlapRequestId requestId, IcCubeRequestCategory category, IcCubeRequestKind kind, @Nullable String clientUUID) {
    this.requestId = requestId;
    this.category = category;
    this.kind = kind;
    // Every request gets a key for the active requests, even when the client gave none.
    this.clientUUID = clientUUID != null ? clientUUID : UUID.randomUUID().toString();
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  public IcCubeRequestCategory getCategory() {
    return category;
  }

  public IcCubeRequestKind getKind() {
    return kind;
  }

  public String getClientUUID() {
    return clientUUID;
  }

  /**
   * The value of the request parameter name; null when the request has none.
   */
  @Nullable
  public abstract String getProperty(String name);

  /**
   * Null when the property is missing or is not a number (logged).
   */
  @Nullable
  public Long getLongProperty(String name) {
    String value = getProperty(name);
    // Blank counts as missing and logs no warning.
    if (value == null || value.isBlank()) {
      return null;
    }
    try {
      // Spaces around the number are allowed (" 42 " gives 42); "4.2" or a value past
      // Long.MAX_VALUE is logged and gives null.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      OlapLoggers.REQUESTS.warn(String.format("[request] not a number [clientUUID:%s] [%s:%s]", clientUUID, name, value));
      return null;
    }
  }

  /**
   * Null when the property is missing; true for "true" (any case), false otherwise.
   */
  @Nullable
  public Boolean getBooleanProperty(String name) {
    String value = getProperty(name);
    if (value == null || value.isBlank()) {
      return null;
    }
    // Only "true" in any case gives true; "yes" or "1" give false.
    return Boolean.parseBoolean(value.trim());
  }

  /**
   * The GVI info of a request that does not carry the GVI parameters itself (a UX request knows
   * its window otherwise); it is shown in the request status, never looked up per window. None by
   * default.
   */
  @Nullable
  public GviInfo getGviInfo(String sessionUUID) {
    return null;
  }

  /**
   * The kind of chatty request this is; null, the default, for a regular one.
   */
  @Nullable
  public OlapChattyRequest isChattyRequest() {
    return null;
  }

  /**
   * The verbosity asked for the request's logs; null, the default, lets the loggers decide.
   */
  @Nullable
  public OlapRequestVerbosity getVerbosity() {
    return null;
  }

  /**
   * What the logs show of the request when its processing starts and ends.
   */
  public String getTrackingInfo() {
    return category + "/" + kind + " [clientUUID:" + clientUUID + "]";
  }

  /**
   * Past this time after it is received, the request is cancelled; null: never.
   */
  @Nullable
  public Duration getTimeout() {
    return timeout;
  }

  /**
   * To be set before the request is received by the status manager.
   */
  public void setTimeout(@Nullable Duration timeout) {
    this.timeout = timeout;
  }

  /**
   * The schema the request works on; null when it works on none.
   */
  @Nullable
  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(@Nullable String schemaName) {
    this.schemaName = schemaName;
  }

  /**
   * The job that stops the work behind the request; when the request is already cancelled, the
   * job is cancelled at once.
   */
  public void setCancellable(@Nullable IcCubeCancellable cancellable) {
    boolean alreadyCancelled;
    // The lock covers only the swap and the read; the job's cancel runs after it is released.
    synchronized (this) {
      this.cancellable = cancellable;
      alreadyCancelled = this.cancelled;
    }
    // Covers a cancel that came before the job was set and found none to stop. Each side writes
    // and reads under the lock, so the new job is cancelled once: here, or by cancel.
    if (alreadyCancelled && cancellable != null) {
      cancellable.cancel();
    }
  }

  /**
   * Marks the request as cancelled and cancels its job, once: false when it was already
   * cancelled.
   *
   * @param onTimeout the request ran past its timeout
   */
  public boolean cancel(boolean onTimeout) {
    IcCubeCancellable job;
    synchronized (this) {
      // Only the first call cancels; a later call's onTimeout is ignored.
      if (cancelled) {
        return false;
      }
      cancelled = true;
      cancelledOnTimeout = onTimeout;
      job = cancellable;
    }
    if (job != null) {
      job.cancel();
    }
    return true;
  }

  public synchronized boolean isCancelled() {
    return cancelled;
  }

  public synchronized boolean isCancelledOnTimeout() {
    return cancelledOnTimeout;
  }

  @Override
  public String toString() {
    return getTrackingInfo();
  }
}
