/*
 * Tests the XML helpers on a small JAXB-annotated Config. It covers the date-time, locale and
 * password adapters, and the listener collections set on a marshaller and an unmarshaller. It also
 * covers CdXmlFieldNavigator's walk and field-by-field comparison, and the replacement of
 * ${sys:...} and ${env:...} parameters. NotAnnotated and WithPlainEnum are the cases the navigator
 * must reject with a CdProgrammingException.
 */
package rallemex.common.xml;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.security.AESCryptoEncoder;
import rallemex.common.security.CdPassword;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CdXmlTest {

    /**
     * Field access lets JAXB read the fields directly. The transient field must be skipped both
     * when writing XML and by the navigator.
     */
    @XmlRootElement(name = "config")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Config {
        @XmlElement
        String name;
        @XmlElement
        @XmlJavaTypeAdapter(CdLocalDateTimeXmlAdapter.class)
        LocalDateTime dateTime;
        @XmlElement
        @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
        Locale locale;
        @XmlElement
        @XmlJavaTypeAdapter(CdPasswordXmlAdapter.class)
        CdPassword password;
        @XmlElement
        List<String> items = new ArrayList<>();
        @XmlTransient
        String ignored;
    }

    /**
     * Has no XML annotation at all, which the navigator and xmlEquals treat as a programming
     * error.
     */
    public static class NotAnnotated {
        String name = "x";
    }

    public enum Plain {A}

    /**
     * An annotated field whose enum type has no XML annotation, which the navigator rejects.
     */
    public static class WithPlainEnum {
        @XmlElement
        Plain value = Plain.A;
    }

    /**
     * Fills every field: a fixed date-time, so the written text can be checked exactly, a clear
     * password with nothing stored yet, and a value for the transient field.
     */
    private static Config config() {
        Config config = new Config();
        config.name = "demo";
        config.dateTime = new LocalDateTime(2026, 12, 12, 10, 30);
        config.locale = Locale.US;
        config.password = new CdPassword("s3cret", null);
        config.items.add("a");
        config.ignored = "not compared";
        return config;
    }

    @Test
    void marshalAndUnmarshalWithAdaptersAndListeners() throws Exception {
        List<String> calls = new ArrayList<>();
        // The listener collection is itself the single listener set on the marshaller, and the
        // added listener records the hook it receives.
        CdXmlMarshallerListeners marshallerListeners = new CdXmlMarshallerListeners();
        marshallerListeners.add(new Marshaller.Listener() {
            @Override
            public void beforeMarshal(Object source) {
                calls.add("beforeMarshal " + source.getClass().getSimpleName());
            }
        });
        CdXmlUnmarshallerListeners unmarshallerListeners = new CdXmlUnmarshallerListeners();
        unmarshallerListeners.add(new Unmarshaller.Listener() {
            @Override
            public void afterUnmarshal(Object target, Object parent) {
                calls.add("afterUnmarshal " + target.getClass().getSimpleName());
            }
        });

        JAXBContext jaxb = JAXBContext.newInstance(Config.class);
        Marshaller marshaller = jaxb.createMarshaller();
        marshaller.setListener(marshallerListeners);
        StringWriter xml = new StringWriter();
        Config config = config();
        marshaller.marshal(config, xml);
        // The adapter writes the local date-time with milliseconds and no zone, so 10:30 becomes
        // 10:30:00.000.
        assertTrue(xml.toString().contains("<dateTime>2026-12-12T10:30:00.000</dateTime>"), xml.toString());
        assertTrue(xml.toString().contains("<locale>en_US</locale>"));
        // The password adapter writes only the encrypted form, never the clear value.
        assertFalse(xml.toString().contains("s3cret"));

        Unmarshaller unmarshaller = jaxb.createUnmarshaller();
        unmarshaller.setListener(unmarshallerListeners);
        Config read = (Config) unmarshaller.unmarshal(new StringReader(xml.toString()));
        assertEquals("s3cret", read.password.clear);
        assertEquals(config.dateTime, read.dateTime);
        // containsAll leaves room for hook calls on other objects of the tree.
        assertTrue(calls.containsAll(List.of("beforeMarshal Config", "afterUnmarshal Config")), calls.toString());

        // the password is compared by its fields: the read one keeps the encrypted text written
        read.ignored = "other";
        // The transient field is not compared, so changing it keeps the two equal.
        assertTrue(CdXmlFieldNavigator.xmlEquals(config, read));
        // Lists are compared including their length, so one extra item makes them differ.
        read.items.add("b");
        assertFalse(CdXmlFieldNavigator.xmlEquals(config, read));
        read.items.removeLast();
        // Changing the locale makes them differ, so the locale is compared as a value.
        read.locale = Locale.FRANCE;
        assertFalse(CdXmlFieldNavigator.xmlEquals(config, read));
        // A null on one side gives false, not an exception.
        assertFalse(CdXmlFieldNavigator.xmlEquals(config, null));
    }

    @Test
    void adapterErrors() {
        // The adapter rejects en_ZZ with a JAXBException, while null passes through marshal as
        // null.
        assertThrows(JAXBException.class, () -> new CdLocaleXmlAdapter().unmarshal("en_ZZ"));
        assertNull(new CdLocaleXmlAdapter().marshal(null));
        assertNull(new CdLocalDateXmlAdapter().marshal(null));
        // A LocalDate written and read back gives the same date.
        assertEquals(new LocalDate(2026, 12, 12), new CdLocalDateXmlAdapter().unmarshal(new CdLocalDateXmlAdapter().marshal(new LocalDate(2026, 12, 12))));
        // Text that is not a date-time is not accepted: it raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new CdLocalDateTimeXmlAdapter().unmarshal("not a date"));
    }

    @Test
    void navigateAndAnnotationChecks() {
        List<Object> primitives = new ArrayList<>();
        // A one-element array so the anonymous navigator can count nulls.
        int[] nulls = {0};
        CdXmlFieldNavigator.Navigator navigator = new CdXmlFieldNavigator.Navigator() {
            @Override
            public void onPrimitiveType(Object fieldValue) {
                primitives.add(fieldValue);
            }

            @Override
            public void onNull() {
                nulls[0]++;
            }
        };
        Config config = config();
        // With dateTime set to null, the walk meets exactly one null, so onNull runs once. The
        // transient field is neither reported nor counted.
        config.dateTime = null;
        CdXmlFieldNavigator.navigate(config, navigator);
        // Strings and the Locale reach onPrimitiveType as single values, and the list is walked
        // down to its item.
        assertTrue(primitives.containsAll(List.of("demo", Locale.US, "a")), primitives.toString());
        assertFalse(primitives.contains("not compared"));
        assertEquals(1, nulls[0]);

        // The NotAnnotated and WithPlainEnum cases fail as programming errors, in navigate and
        // xmlEquals alike, not by silently skipping fields.
        assertThrows(CdProgrammingException.class, () -> CdXmlFieldNavigator.navigate(new NotAnnotated(), navigator));
        assertThrows(CdProgrammingException.class, () -> CdXmlFieldNavigator.xmlEquals(new NotAnnotated(), new NotAnnotated()));
        assertThrows(CdProgrammingException.class, () -> CdXmlFieldNavigator.navigate(new WithPlainEnum(), navigator));
    }

    @Test
    void replaceParameters() {
        // These properties are set for the whole JVM and stay set after the test.
        System.setProperty("cd.test.user", "jdoe");
        System.setProperty("cd.test.password", new AESCryptoEncoder().getMarker() + new AESCryptoEncoder().encrypt("s3cret"));
        // A placeholder counts as the start of the text after leading spaces, but not after other
        // text.
        assertTrue(CdXmlParametersUtils.startWithParam("  ${sys:cd.test.user}"));
        assertFalse(CdXmlParametersUtils.startWithParam("/data/${sys:cd.test.user}"));
        assertEquals("/home/jdoe", CdXmlParametersUtils.replace("/home/${sys:cd.test.user}"));
        assertEquals(System.getenv("PATH"), CdXmlParametersUtils.replace("${env:PATH}"));
        // A property value behind the AES marker is decrypted during replacement.
        assertEquals("s3cret", CdXmlParametersUtils.replace("${sys:cd.test.password}"));
        // An unknown property leaves its placeholder unchanged, blank text stays as it is, and
        // null gives null.
        assertEquals("${sys:cd.test.unknown}", CdXmlParametersUtils.replace("${sys:cd.test.unknown}"));
        assertEquals(" ", CdXmlParametersUtils.replace(" "));
        assertNull(CdXmlParametersUtils.replace(null));
    }
}
