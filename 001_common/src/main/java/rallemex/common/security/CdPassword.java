package rallemex.common.security;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * A password: its clear value and the text it is stored as (encrypted or not). The annotations are
 * for CdXmlFieldNavigator: two passwords are the same when their clear values are.
 */
public class CdPassword {

    @XmlElement
    @Nullable
    public final String clear;

    /**
     * Not final: the XML adapter sets it to the text it writes. It is left out of comparisons.
     */
    @XmlTransient
    @Nullable
    public String encrypted;

    public CdPassword(@Nullable String clear, @Nullable String encrypted) {
        this.clear = clear;
        this.encrypted = encrypted;
    }
}
