package rallemex.iccube.request.log;

/**
 * The verbosity a request asks for its logs; none set lets each logger's level decide.
 */
public enum OlapRequestVerbosity {

    /**
     * No debug log at all for the request, whatever the loggers' levels.
     */
    quiet,
}
