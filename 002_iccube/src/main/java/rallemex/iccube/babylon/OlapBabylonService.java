package rallemex.iccube.babylon;

import rallemex.common.babylon.ICdBabylonService;
import rallemex.common.exception.ICdErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The messages of the error codes of the server: one {@link MessageFormat} pattern per code value
 * (error-messages.properties beside this class), its parameters formatted in as {0}, {1}...
 */
public class OlapBabylonService implements ICdBabylonService {

    private static final String MESSAGES = "error-messages.properties";

    private final Properties messages;

    public OlapBabylonService() {
        // Loaded once, when the service is built. A missing resource makes construction fail with
        // IllegalStateException.
        this.messages = load(OlapBabylonService.class, MESSAGES);
    }

    /**
     * A code without a message gives its value followed by its parameters, as CdError does without
     * any babylon.
     */
    @Override
    public String getErrorMessage(ICdErrorCode code, List<Serializable> params) {
        // The code's value is the property key.
        String pattern = messages.getProperty(code.getValue());
        if (pattern == null) {
            // Example: value X with params [a, 2] gives "X [a, 2]". With no params it gives "X"
            // alone.
            return code.getValue() + (params.isEmpty() ? "" : " " + params);
        }
        // The English locale keeps number formatting the same whatever the server's default.
        // MessageFormat treats a single quote as an escape, so a pattern needs two quotes for one.
        return new MessageFormat(pattern, Locale.ENGLISH).format(params.toArray());
    }

    /**
     * Reads a UTF-8 properties resource that stands beside the class.
     */
    public static Properties load(Class<?> owner, String resource) {
        Properties properties = new Properties();
        try (InputStream in = owner.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + resource + " of " + owner.getName());
            }
            // Properties.load on a raw stream reads ISO-8859-1, so this UTF-8 reader is needed for
            // other characters.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return properties;
    }
}
