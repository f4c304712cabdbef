package rallemex.iccube.pub.context;

import org.jetbrains.annotations.Nullable;

/**
 * What the runtime of the engine exposes of the application.
 */
public interface IOlapEngineApplicationContext {

    /**
     * @return the value of a property the configuration defines for the users; null when undefined
     */
    @Nullable
    String getUserDefinedProperty(String key);
}
