/*
 * Tests how CdVersion reads a version from a class folder and from a jar manifest, and how parsed
 * versions compare, including text that is not a version.
 */
package rallemex.common.version;

import rallemex.common.collection.CdPair;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class CdVersionTest {

    @TempDir
    Path tmp;

    @Test
    void fromClassFolderIsMissingSnapshot() {
        CdVersion version = CdCommonVersion.get();
        // The class is loaded from the build's folder, which has no manifest, so the fallback
        // version shows: 9.4.3+SNAPSHOT followed by more text.
        assertTrue(version.toString().startsWith("9.4.3+SNAPSHOT "), version.toString());
        assertFalse(version.isNA());
        assertEquals(9, version.major());
    }

    @Test
    void fromJarReadsManifest() throws Exception {
        assertEquals("9.5.0+01-Jan-2026 10:00:00 UTC", versionOfJar("9.5.0", "01-Jan-2026 10:00:00 UTC").toString());
        // without its build date, the jar's version is the missing one
        assertTrue(versionOfJar("9.5.0", null).toString().startsWith("9.4.3+SNAPSHOT"));
    }

    /**
     * Builds a jar that holds only CdPair's class file, with a manifest giving the version and, if
     * present, the build date. It then reads the version of the class loaded from that jar.
     */
    private CdVersion versionOfJar(String version, String builtDate) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        if (builtDate != null) {
            attributes.putValue("Built-Date", builtDate);
        }
        // The file name records whether a date is given, so the test's two calls write two
        // separate jars.
        File jar = tmp.resolve(version + (builtDate != null) + ".jar").toFile();
        String entry = CdPair.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest);
             InputStream in = CdPair.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        // The null parent keeps CdPair from being found on the test class path, so the class
        // really comes from the jar. Closing the loader releases the jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null)) {
            return CdVersion.get(loader.loadClass(CdPair.class.getName()));
        }
    }

    @Test
    void comparisons() {
        CdVersion v1 = CdVersion.create("9.4.3");
        // 9.10 is greater than 9.4.3 because the minor parts compare as numbers, 10 against 4, not
        // as text. The missing patch reads as 0.
        CdVersion v2 = CdVersion.create("9.10");
        assertTrue(v2.isGreater(v1));
        assertTrue(v1.isLower(v2));
        assertTrue(v1.isGreaterOrEqual(CdVersion.create("9.4.3")));
        assertEquals(0, v2.patch());
        assertEquals(10, v2.minor());

        // Text that does not parse gives the not-available version, shown as 0.0.0. It is neither
        // greater nor lower than 9.4.3, and 9.4.3 is not greater or equal to it either.
        CdVersion na = CdVersion.create("not a version");
        assertTrue(na.isNA());
        assertEquals("0.0.0", na.asString());
        assertFalse(na.isGreater(v1));
        assertFalse(na.isLower(v1));
        assertFalse(v1.isGreaterOrEqual(na));
    }
}
