/*
 * Tests the password adapters. Writing encrypts with the AES encoder behind its marker. Reading
 * accepts the AES form, a third marked form, Base64, plain text and a text that cannot be
 * decrypted.
 */
package rallemex.common.xml;

import rallemex.common.security.AESCryptoEncoder;
import rallemex.common.security.Base64CryptoEncoder;
import rallemex.common.security.CdPassword;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CdPasswordXmlAdapterTest {

    private final CdPasswordXmlAdapter adapter = new CdPasswordXmlAdapter();

    private final char aesMarker = new AESCryptoEncoder().getMarker();

    @Test
    void marshalEncryptsAndReadsBack() {
        CdPassword password = new CdPassword("s3cret", null);
        String written = adapter.marshal(password);
        assertEquals(aesMarker, written.charAt(0));
        assertFalse(written.contains("s3cret"));
        // marshal keeps the text it wrote on the password, so marshalling the same unchanged
        // password again returns that very string, with no new IV.
        assertEquals(written, password.encrypted);
        assertEquals("s3cret", adapter.unmarshal(written).clear);
        // unchanged: the stored text is kept; changed: encrypted anew
        assertSame(written, adapter.marshal(password));
        // The stored text was made from another clear value, so it is not reused and the password
        // is encrypted again.
        assertNotEquals(written, adapter.marshal(new CdPassword("other", written)));
        assertNull(adapter.marshal(null));
    }

    @Test
    void unmarshalsEachFormat() {
        // A value behind a third marker is decrypted as well.
        assertEquals("old-secret", adapter.unmarshal("\u2602PD8e6gkbtVl4to9445n7pw==").clear);
        Base64CryptoEncoder b64 = new Base64CryptoEncoder();
        assertEquals("b64-secret", adapter.unmarshal(b64.getMarker() + b64.encrypt("b64-secret")).clear);
        // Text with no marker is taken as the clear value and is also kept as its stored text.
        CdPassword plain = adapter.unmarshal("plain");
        assertEquals("plain", plain.clear);
        assertEquals("plain", plain.encrypted);
        assertEquals("", adapter.unmarshal("").clear);
    }

    @Test
    void undecryptableGivesPlaceholder() {
        // Text behind the AES marker that fails to decrypt gives a fixed placeholder as the clear
        // value, not an exception. The stored text is kept.
        CdPassword bad = adapter.unmarshal(aesMarker + "bm90IGFlcw==");
        assertEquals("ic3-invalid-password", bad.clear);
        assertEquals(aesMarker + "bm90IGFlcw==", bad.encrypted);
    }

    @Test
    void unmarshalVariable() {
        // unmarshalVariable returns the clear string itself, and null stays null.
        assertEquals("x", CdPasswordXmlAdapter.unmarshalVariable(aesMarker + new AESCryptoEncoder().encrypt("x")));
        assertEquals("plain", CdPasswordXmlAdapter.unmarshalVariable("plain"));
        assertNull(CdPasswordXmlAdapter.unmarshalVariable(null));
    }

    @Test
    void hashablePassword() {
        CdHashablePasswordXmlAdapter hashable = new CdHashablePasswordXmlAdapter();
        Base64CryptoEncoder b64 = new Base64CryptoEncoder();
        assertEquals("pwd", hashable.unmarshal(b64.getMarker() + b64.encrypt("pwd")));
        assertEquals("pwd", hashable.unmarshal("pwd"));
        assertEquals("", hashable.unmarshal(""));
        // The hashable adapter reads every form it is given, but here it writes an empty string,
        // not the password.
        assertEquals("", hashable.marshal("pwd"));
    }
}
