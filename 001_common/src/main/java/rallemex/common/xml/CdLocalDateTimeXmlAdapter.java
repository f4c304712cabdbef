/*
 * Converts between XML text and Joda LocalDateTime, using Joda's string parsing on read and its
 * toString form on write.
 */
package rallemex.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

public class CdLocalDateTimeXmlAdapter
        extends XmlAdapter<String, LocalDateTime> {

    @Override
    public LocalDateTime unmarshal(String text) {
        // Text Joda cannot parse makes the constructor throw, and the error reaches the JAXB
        // caller.
        return new LocalDateTime(text);
    }

    @Override
    @Nullable
    public String marshal(LocalDateTime localDate) {
        if (localDate == null) {
            // A null value is written as null rather than as text.
            return null;
        } else {
            return localDate.toString();
        }
    }
}
