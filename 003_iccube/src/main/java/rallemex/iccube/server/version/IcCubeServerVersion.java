package rallemex.iccube.server.version;

import rallemex.common.version.CdVersion;

/**
 * The version of the server, from the manifest of its jar.
 */
public final class IcCubeServerVersion {

    private IcCubeServerVersion() {
    }

    public static CdVersion get() {
        // Read for the jar holding this class, whichever class calls it.
        return CdVersion.get(IcCubeServerVersion.class);
    }
}
