package rallemex.iccube.server.request.request.gvi;

/**
 * The reply of a GVI request, turned into its response by the request processor.
 */
public abstract class IcCubeGviServerRequestReply {
}
