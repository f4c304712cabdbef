package rallemex.iccube.ux.common.query;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.reply.UxPayloadReply;
import rallemex.iccube.ux.common.reply.UxReply;

/**
 * A parsed console query ({@link UxQueryMeta#parseQuery}), ready to run.
 */
public abstract class UxQuery {

    protected final UxQueryMeta meta;

    private final OlapRequestId requestId;

    protected UxQuery(UxQueryMeta meta, OlapRequestId requestId) {
        this.meta = meta;
        this.requestId = requestId;
    }

    public UxQueryMeta getMeta() {
        return meta;
    }

    public OlapRequestId getRequestId() {
        return requestId;
    }

    /**
     * Runs the query; a payload reply gets the use case of the query and the actions of its meta.
     */
    public UxReply execute(UxQueryContext context) {
        UxReply reply = executeQuery(context);
        // The use case is attached before the actions; error and attachment replies go out exactly
        // as executeQuery made them.
        if (reply instanceof UxPayloadReply payloadReply) {
            attachUseCase(context, payloadReply);
            payloadReply.withActions(meta.createActions(context));
        }
        return reply;
    }

    /**
     * Returns the bare reply; execute adds the use case and actions to a payload reply.
     */
    protected abstract UxReply executeQuery(UxQueryContext queryContext);

    /**
     * Sets the use case of a payload reply; none by default.
     */
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    }
}
