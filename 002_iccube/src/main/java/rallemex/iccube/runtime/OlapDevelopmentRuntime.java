package rallemex.iccube.runtime;

import java.io.File;

/**
 * The runtime of a server started from its sources: the install folder is the working directory
 * unless a subclass tells otherwise.
 */
public class OlapDevelopmentRuntime extends OlapRuntime {

    public OlapDevelopmentRuntime() {
        // "." resolves against the JVM's working directory, so the server must be started from the
        // install folder.
        super(new File("."));
    }
}
