package rallemex.iccube.ux.common.reply;

/**
 * What a successful reply carries; written as JSON (gson) from its fields.
 */
public interface UxReplyPayload {
}
