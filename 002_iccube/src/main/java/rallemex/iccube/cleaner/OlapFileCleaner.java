package rallemex.iccube.cleaner;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Deletes the files that the fact storage no longer needs.
 */
public class OlapFileCleaner {

    public void delete(File file) {
        try {
            // A file already gone is not an error. A failed delete is only logged and the caller
            // goes on.
            Files.deleteIfExists(file.toPath());
        } catch (IOException ex) {
            OlapLoggers.BUILDER.warn("[cleaner] could not delete [" + file + "]", ex);
        }
    }
}
