/*
 * Converts between XML text and Joda LocalDate, using Joda's string parsing on read and its
 * toString form on write.
 */
package rallemex.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public class CdLocalDateXmlAdapter extends XmlAdapter<String, LocalDate> {
    @Override
    public LocalDate unmarshal(String text) {
        // Parse errors from the Joda constructor reach the caller.
        return new LocalDate(text);
    }

    @Override
    @Nullable
    public String marshal(LocalDate localDate) {
        // A null date is written as null.
        if(localDate == null)
            return null;
        return localDate.toString();
    }
}
