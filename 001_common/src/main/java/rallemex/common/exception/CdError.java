package rallemex.common.exception;

import rallemex.common.babylon.ICdBabylonService;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An error: its code, the parameters of its message and, when known, its location.
 */
public class CdError implements Serializable {

    private final ICdErrorCode code;

    private final List<Serializable> params;

    @Nullable
    private CdErrorLocation location;

    @Nullable
    private String wrappingMessage;

    /**
     * List.of rejects null elements with a NullPointerException, so no parameter may be null, and
     * the list cannot be changed.
     */
    protected CdError(ICdErrorCode code, Serializable... params) {
        this.code = code;
        this.params = List.of(params);
    }

    public static CdError create(ICdErrorCode code, Serializable... params) {
        return new CdError(code, params);
    }

    public ICdErrorCode getCode() {
        return code;
    }

    public List<Serializable> getParams() {
        return params;
    }

    /**
     * Null only when there are no parameters, since the list holds no nulls.
     */
    @Nullable
    public Serializable getFirstParam() {
        return params.isEmpty() ? null : params.getFirst();
    }

    @Nullable
    public CdErrorLocation getLocation() {
        return location;
    }

    /**
     * Returns this so the location can be set where the error is created.
     */
    public CdError setLocation(@Nullable CdErrorLocation location) {
        this.location = location;
        return this;
    }

    /**
     * The message is then given as this message followed by the one of the code.
     */
    public void wrapMessage(String message) {
        // A second call replaces the wrapping message; wrapping messages do not stack.
        this.wrappingMessage = message;
    }

    /**
     * @param babylon gives the message of the code; without it, the code and its parameters
     */
    public String asMessage(@Nullable ICdBabylonService babylon) {
        // Example: TOKEN_ERROR_EX with parameter "bad" gives "TOKEN_ERROR_EX [bad]", and wrapped
        // with "load" gives "load: TOKEN_ERROR_EX [bad]". The location is never part of the
        // message.
        String message = babylon != null
                ? babylon.getErrorMessage(code, params)
                : code.getValue() + (params.isEmpty() ? "" : " " + params);
        return wrappingMessage != null ? wrappingMessage + ": " + message : message;
    }

    @Override
    public String toString() {
        // Without a localization service, this is always the code-and-parameters form.
        return asMessage(null);
    }
}
