/*
 * Parses version strings with semver4j in loose mode, and builds them from the
 * Implementation-Version and Built-Date attributes in the manifest of the JAR that holds a given
 * class. get locates the class resource, derives the manifest URL and joins the two attributes
 * with a plus sign. When the class is not in a JAR or an attribute is absent, getMissing returns
 * the fallback tagged with a UTC timestamp; I/O or URL errors return the fallback itself. Each
 * instance keeps its raw text and an Info holding the parsed Semver, or the shared NA object when
 * parsing fails.
 */
package rallemex.common.version;

import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class CdVersion {

    /**
     * Fallback used when no version information is found in the manifest
     */
    public static final CdVersion MISSING = new CdVersion("9.4.3");

    /**
     * Reserved
     */
    public static final CdVersion MIN = new CdVersion("0.0.0");

    /**
     * Reserved
     */
    public static final CdVersion MAX = new CdVersion("100.0.0");
    /**
     * Text as given to the constructor. asString and toString do not read it; they read info.raw
     * instead.
     */
    private final String raw;
    private final Info info;

    private CdVersion(String raw) {
        this.raw = raw;
        // Parsing never throws here. Text that semver4j rejects yields Info.NA, so
        // create("abc").asString() returns "0.0.0", not "abc".
        this.info = Info.extractInfo(raw);
    }

    public static CdVersion create(String version) {
        return new CdVersion(version);
    }

    /**
     * Get Version based on JAR information
     *
     * @param clazz class in the module
     * @return the jar version, or CdVersion.MISSING
     */
    public static CdVersion get(Class clazz) {
        try {
            String className = clazz.getSimpleName() + ".class";
            // Resolves the class file through the class's own loader, giving a URL that starts
            // with "jar" only when the class was loaded from an archive.
            String classPath = clazz.getResource(className).toString();
            if (!classPath.startsWith("jar")) {
                // Class not from JAR
                return getMissing();
            } else {
                // Keeps everything up to and including the "!" separator, then appends the
                // manifest entry, e.g. "jar:file:/a/m.jar!/rallemex/X.class" becomes
                // "jar:file:/a/m.jar!/META-INF/MANIFEST.MF".
                String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
                Manifest manifest;
                try (InputStream stream = new URI(manifestPath).toURL().openStream()) {
                    manifest = new Manifest(stream);
                }
                Attributes attributes = manifest.getMainAttributes();
                String implementationVersion = attributes.getValue("Implementation-Version");
                if (implementationVersion == null) {
                    return getMissing();
                } else {
                    String builtDate = attributes.getValue("Built-Date");
                    if (builtDate == null) {
                        return getMissing();
                    } else {
                        // Both attributes must be present. Trimmed and joined, "1.2.3" and the
                        // build date give "1.2.3+" followed by that date; if the parser rejects
                        // the combined text, the result is NA.
                        return new CdVersion(implementationVersion.trim() + "+" + builtDate.trim());
                    }

                }
            }
        } catch (IOException | URISyntaxException ignored) {
            // JAR MANIFEST not found, return missing
            return MISSING;
        } catch (IllegalArgumentException ex) {
            // Argument errors while turning the URI into a URL also fall back to the plain
            // constant, without the SNAPSHOT timestamp that getMissing adds.
            return MISSING;
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static CdVersion getMissing() {
        try {
            // Each call formats the current time, so two calls can give different raw strings, for
            // example "9.4.3+SNAPSHOT " followed by the formatted UTC date and time.
            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String extra = df.format(new Date());
            return new CdVersion(MISSING.raw + "+SNAPSHOT " + extra);
        } catch (RuntimeException ignored) {
            // Formatting errors fall back to the constant, so this method never throws a runtime
            // exception.
            return MISSING;
        }
    }

    /**
     * isNA = not available means when the string version is not a Semantic Versioning compatible
     */
    public boolean isNA() {
        return info.isNA();
    }

    public boolean isGreater(CdVersion other) {
        // When either side is NA, this method, isGreaterOrEqual and isLower all return false, so
        // an NA version is neither above nor below MIN or MAX.
        if (isNA() || other.isNA()) {
            return false;
        } else {
            return this.info.semver.isGreaterThan(other.info.semver);
        }
    }

    public boolean isGreaterOrEqual(CdVersion other) {
        if (isNA() || other.isNA()) {
            return false;
        } else {
            return this.info.semver.isGreaterThanOrEqualTo(other.info.semver);
        }
    }

    public boolean isLower(CdVersion other) {
        if (isNA() || other.isNA()) {
            return false;
        } else {
            return this.info.semver.isLowerThan(other.info.semver);
        }
    }

    public int major() {
        // Reads the parsed Semver; for an NA version the numbers come from "0.0.0".
        return info.major();
    }

    public int minor() {
        // Loose parsing accepts text such as "7" with no minor part; the null minor is reported as
        // 0.
        return info.minor();
    }

    public int patch() {
        // A missing patch part is reported as 0, the same way as minor.
        return info.patch();
    }

    public String asString() {
        return info.asString();
    }

    @Override
    public String toString() {
        return info.toString();
    }

    static class Info {

        /**
         * Shared result for every unparseable string. Only this object answers true from isNA,
         * because the base method ignores the na field.
         */
        private static final Info NA = new Info(true, "0.0.0", new Semver("0.0.0")) {
            @Override
            public boolean isNA() {
                return true;
            }
        };

        public final boolean na;

        public final String raw;

        public final Semver semver;

        private Info(boolean na, String raw, Semver semver) {
            this.na = na;
            this.raw = raw;
            this.semver = semver;
        }

        static Info extractInfo(String raw) {
            try {
                // LOOSE mode accepts shorter forms such as "1" or "1.2" as well as full semantic
                // versions; the parser reports bad input through runtime exceptions.
                Semver semver = new Semver(raw, Semver.SemverType.LOOSE);
                return new Info(false, raw, semver);
            } catch (RuntimeException ex) {
                // Exception catch as com.vdurmont.semver4j raise exception
                return NA;
            }
        }

        boolean isNA() {
            return false;
        }

        int major() {
            return this.semver.getMajor();
        }

        int minor() {
            Integer minor = this.semver.getMinor();
            return minor != null ? minor : 0;
        }

        int patch() {
            Integer patch = this.semver.getPatch();
            return patch != null ? patch : 0;
        }

        String asString() {
            return this.raw;
        }

        @Override
        public String toString() {
            return asString();
        }
    }

}
