/*
 * Replaces variable references in XML parameter values using a log4j runtime substitutor built
 * once per JVM. After substitution, a result that starts with the AES marker is decrypted through
 * CdPasswordXmlAdapter.unmarshalVariable. If the substitutor failed to build, or a replacement
 * throws, the error is logged and the original value is returned, so callers always get a string
 * back.
 */
package rallemex.common.xml;

import rallemex.common.utils.CdStringUtils;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.core.lookup.Interpolator;
import org.apache.logging.log4j.core.lookup.RuntimeStrSubstitutor;
import org.apache.logging.log4j.core.lookup.StrSubstitutor;
import org.jetbrains.annotations.Nullable;

/**
 * Place where common stuff may be done
 */
public abstract class CdXmlParametersUtils {

    public static final Logger GENERAL = Logger.getLogger("icCube.general");

    /**
     * Private constructor on an abstract class, so only the static helpers are used.
     */
    private CdXmlParametersUtils() {
        // Nothing
    }

    /**
     * @return true if value starts with ${
     */
    public static boolean startWithParam(String value) {
        // Leading spaces are ignored, e.g. "  ${x}" returns true.
        return value.trim().startsWith("${");
    }

    public static String replace(@Nullable String value) {
        // Null or blank values skip substitution and are returned unchanged.
        if (CdStringUtils.isNullOrBlank(value)) {
            return value;
        }
        // First access initialises the holder class, and with it the substitutor; the instance is
        // built only once.
        StrSubstitutor subst = Substitutor.INSTANCE.subst;
        if (subst == null) {
            // Not initialized
            GENERAL.error("[XML] could not replace variables (not initialized)");
            // Without a substitutor, each call logs an error and returns the value unreplaced.
            return value;
        }
        try {
            // adapter needed for encrypted values
            return CdPasswordXmlAdapter.unmarshalVariable(subst.replace(value));
        } catch (RuntimeException ex) {
            GENERAL.error("[XML] could not replace variable", ex);
            // Substitution or decryption failures keep the original text, variable references
            // included.
            return value;
        }
    }

    private static class Substitutor {

        /**
         * Holder singleton created once, when the nested class is initialised.
         */
        private final static Substitutor INSTANCE = new Substitutor();
        @Nullable
        private final StrSubstitutor subst;

        private Substitutor() {
            StrSubstitutor substitutor = null;
            try {
                substitutor = new RuntimeStrSubstitutor(
                        new Interpolator(Collections.emptyMap()));
            } catch (RuntimeException ex) {
                GENERAL.error("[XML] could not initialize variable replacement", ex);
            }
            // Remains null when construction failed, which replace checks before use.
            this.subst = substitutor;
        }
    }

}
