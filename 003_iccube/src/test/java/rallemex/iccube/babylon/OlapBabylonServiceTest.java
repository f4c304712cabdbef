/*
 * Checks every constant of five error-code enums against the message service: each must resolve to
 * a message of its own with all its parameters substituted, and two codes are also checked for
 * exact wording.
 */
package rallemex.iccube.babylon;

import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.exception.ICdErrorCode;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.server.gvi.request.common.errors.GviErrorCode;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapBabylonServiceTest {

    private final OlapBabylonService babylon = new OlapBabylonService();

    @Test
    void everyCodeHasAMessageWithItsParametersFormattedIn() {
        List<Serializable> params = List.of("p0", "p1", "p2");
        // flatMap(Stream::of) merges the five arrays into one stream of constants whose element
        // type is no longer ICdErrorCode, hence the casts below.
        Stream.of(OlapErrorCode.values(), OlapConfigurationErrorCode.values(), CdCommonErrorCode.values(),
                  CdMdxErrorCode.values(), GviErrorCode.values())
              .flatMap(Stream::of)
              .forEach(code -> {
                  String message = babylon.getErrorMessage((ICdErrorCode) code, params);
                  // a missing message falls back to the code value; a pattern slip leaves a placeholder
                  assertFalse(message.startsWith(((ICdErrorCode) code).getValue()), message);
                  assertFalse(message.contains("{"), message);
              });
        // Exact text pins both the pattern's wording and where each parameter lands; with two
        // parameters, 'p0' and 'p1' fill the two slots.
        assertEquals("'p0': the cube has no level 'p1'.",
                     babylon.getErrorMessage(OlapErrorCode.UNKNOWN_ENTITY_LEVEL, List.of("p0", "p1")));
        assertTrue(babylon.getErrorMessage(OlapErrorCode.PROPERTY_TYPE_MISMATCH, params).contains("'p0' applies to a p1, not to a p2"));
    }
}
