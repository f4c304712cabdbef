package rallemex.iccube.server.request.executor;

/**
 * The executor of the server's request tasks, handed to the request processors.
 */
public class IcCubeServerTaskExecutor {
}
