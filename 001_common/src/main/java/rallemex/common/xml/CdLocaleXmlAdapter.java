/*
 * Maps XML text to a Java Locale by matching the Locale.toString form against the locales the
 * runtime offers, and writes locales back in that same form.
 */
package rallemex.common.xml;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Locale;

public class CdLocaleXmlAdapter extends XmlAdapter<String, Locale> {
    @Override
    public Locale unmarshal(String text) throws JAXBException {
        // Linear scan using an exact, case-sensitive match, e.g. "en_US" finds the US English
        // locale.
        for (Locale locale : Locale.getAvailableLocales()) {
            String localeInternalName = locale.toString();
            if (localeInternalName.equals(text)) {
                return locale;
            }
        }
        // Text that matches no available locale, including null text, raises a JAXB error instead
        // of returning null.
        throw new JAXBException("Unexpected JAVA locale [" + text + "]!");
    }

    @Override
    public String marshal(Locale locale) {
        if (locale == null) {
            return null;
        }
        return locale.toString();
    }
}
