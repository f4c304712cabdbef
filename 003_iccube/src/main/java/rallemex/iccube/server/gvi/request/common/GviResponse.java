package rallemex.iccube.server.gvi.request.common;

import rallemex.iccube.babylon.OlapBabylonService;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The response of a GVI request: the processor sets the content type of the HTTP response and
 * writes the body.
 */
public abstract class GviResponse {

    /**
     * This is set on the HTTP response, so it must match the format and charset writeResponse
     * produces.
     */
    public abstract String getContentType();

    /**
     * @param babylon gives the messages of the errors the body carries
     */
    public abstract void writeResponse(OutputStream out, OlapBabylonService babylon) throws IOException;
}
