/*
 * Tests OlapPrincipal through TestPrincipal. It checks how the varargs of setAuthHttpHeaders and
 * setAuthHttpParams are paired into key/value maps, how empty or invalid input is handled, how
 * role names map to the administrator and anonymous checks, and that CSRF tokens differ per
 * principal.
 */
package rallemex.iccube.pub.principal;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OlapPrincipalTest {

    @Test
    void headersAndParamsPairing() {
        OlapPrincipal principal = new TestPrincipal(null, "john", "users");
        // An odd number of arguments cannot be paired into keys and values, so both setters throw.
        assertThrows(RuntimeException.class, () -> principal.setAuthHttpHeaders("a", "1", "b"));
        assertThrows(RuntimeException.class, () -> principal.setAuthHttpParams("a"));

        // headers fall back to the auth info; parameters do not
        principal.setAuthInfo(Map.of("user", "john"));
        assertEquals(Map.of("user", "john"), principal.getAuthHttpHeaders());
        // Parameters stay null after setAuthInfo; only the headers read the auth info.
        assertNull(principal.getAuthHttpParams());

        // blank keys dropped, a later duplicate wins
        principal.setAuthHttpHeaders("a", "1", " ", "x", "a", "2", "b", "3");
        assertEquals(Map.of("a", "2", "b", "3"), principal.getAuthHttpHeaders());
        // no usable pair keeps the headers already there
        principal.setAuthHttpHeaders(null, "x", "", "y");
        assertEquals(Map.of("a", "2", "b", "3"), principal.getAuthHttpHeaders());

        // A null key is dropped together with the value that follows it.
        principal.setAuthHttpParams("p", "1", null, "2");
        assertEquals(Map.of("p", "1"), principal.getAuthHttpParams());
        // A call whose only key is blank leaves the earlier parameters in place, as happens with
        // the headers.
        principal.setAuthHttpParams(" ", "z");
        assertEquals(Map.of("p", "1"), principal.getAuthHttpParams());
    }

    @Test
    void roleChecksAndCsrfToken() {
        OlapPrincipal admin = new TestPrincipal(null, "root", "administrator");
        OlapPrincipal anonymous = new TestPrincipal(null, "guest", "anonymous");
        // The role check is case-sensitive: "Administrator" does not make this principal an
        // administrator.
        OlapPrincipal user = new TestPrincipal(null, "john", "Administrator");
        assertTrue(admin.isAdministrator());
        assertFalse(admin.isAnonymous());
        assertTrue(anonymous.isAnonymous());
        assertFalse(anonymous.isAdministrator());
        assertFalse(user.isAdministrator());

        // Two principals get different CSRF tokens.
        assertNotEquals(admin.getCSRFToken(), user.getCSRFToken());
    }
}
