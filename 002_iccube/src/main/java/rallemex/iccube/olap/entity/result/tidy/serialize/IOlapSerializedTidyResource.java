package rallemex.iccube.olap.entity.result.tidy.serialize;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A serialized tidy result: written out, then released.
 */
public interface IOlapSerializedTidyResource {

    void write(OutputStream out) throws IOException;

    /**
     * After release nothing is left to write, so call write first.
     */
    void release();
}
