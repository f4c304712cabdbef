package rallemex.iccube.configuration.component;

/**
 * How the MDX requests of a profile (OlapEngineMdxEvalProfile) spread their work, as given by the
 * profile's forkMode attribute.
 */
public enum OlapEngineMdxEvalProfileForkMode {

    /**
     * Everything is evaluated in the thread of the request.
     */
    NONE,

    /**
     * The work is forked to the profile's thread pools (threadCount/queueSize for the cells,
     * extraThreadCount/extraQueueSize for the rest).
     */
    THREAD_POOL,
}
