/*
 * Holds the result of a query or an action. The use case and actions are set after creation
 * through the fluent setters, as UxQuery.execute does, and gson writes the fields as JSON.
 */
package rallemex.iccube.ux.common.reply;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.usecase.UxUseCase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A successful reply: its payload, the use case (view) it belongs to and the actions it offers.
 */
public class UxPayloadReply extends UxReply {

    private final UxReplyPayload payload;

    @Nullable
    private UxUseCase useCase;

    private List<UxAction> actions = List.of();

    /**
     * Package-private: instances come from UxReply.success or actionSuccess, which fix the type.
     */
    UxPayloadReply(String type, UxReplyPayload payload) {
        super(type);
        this.payload = payload;
    }

    public UxPayloadReply withUseCase(@Nullable UxUseCase useCase) {
        this.useCase = useCase;
        return this;
    }

    public UxPayloadReply withActions(List<UxAction> actions) {
        // Copied into an unmodifiable list, so later changes to the caller's list are not seen.
        this.actions = List.copyOf(actions);
        return this;
    }

    public UxReplyPayload getPayload() {
        return payload;
    }

    @Nullable
    public UxUseCase getUseCase() {
        return useCase;
    }

    public List<UxAction> getActions() {
        return actions;
    }
}
