/*
 * Reads the number of processors the JVM may use, fresh on each call.
 */
package rallemex.common.utils;

public final class CdSystemUtils {

    private CdSystemUtils() {
    }

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }
}
