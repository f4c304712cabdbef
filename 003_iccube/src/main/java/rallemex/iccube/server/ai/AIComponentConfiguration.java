/*
 * JAXB binds the "ai" element straight into the fields; validate then rejects an active
 * configuration whose url or server is missing or blank. The getters normalize the raw strings:
 * the url is trimmed and turned into a servlet mapping, and the server loses one trailing slash.
 * log prints the settings in aligned columns, and prints the url, server and timeouts only while
 * the component is active.
 */
package rallemex.iccube.server.ai;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.PrintStream;

/**
 * Bound from the "ai" configuration element: the url the chat proxy serves, the AI server it
 * forwards to and the timeouts (seconds); url and server are required only while active.
 */
@XmlRootElement(name = "ai")
@XmlAccessorType(XmlAccessType.FIELD)
public class AIComponentConfiguration {

    /**
     * A Boolean rather than a boolean, so an absent attribute stays null and isActive can treat it
     * as true.
     */
    @XmlAttribute(name = "active")
    private Boolean active;

    @XmlElement(name = "url")
    private String url;

    @XmlElement(name = "server")
    private String server;

    /**
     * Field initializers act as defaults: when the element is absent, JAXB leaves them in place,
     * giving 300 and 10 seconds.
     */
    @XmlElement(name = "timeoutS")
    private int timeoutS = 300;

    @XmlElement(name = "connectTimeoutS")
    private int connectTimeoutS = 10;

    public void validate() throws OlapConfigurationException {
        // An inactive configuration passes without checks, so a missing url or server is accepted
        // then.
        if (!isActive()) {
            return;
        }
        if (CdStringUtils.isNullOrBlank(url)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "url");
        }
        if (CdStringUtils.isNullOrBlank(server)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "AI server");
        }
    }

    /**
     * A missing attribute means active.
     */
    public boolean isActive() {
        return active == null || active;
    }

    public String getUrl() {
        return url.trim();
    }

    public String getUrlForServlet() {
        String u = getUrl();
        return u.endsWith("*") ? u : u.endsWith("/") ? u + "*" : u + "/*";
    }

    /**
     * The AI server's base URL, without a trailing slash.
     */
    public String getServer() {
        String s = server.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public int getTimeoutS() {
        return timeoutS;
    }

    public int getConnectTimeoutS() {
        return connectTimeoutS;
    }

    public void log(PrintStream out) {
        out.println();
        out.println("-- AI -----");
        out.println();
        // The longest label has 15 characters, so "%15s" right-aligns every label to the same
        // column.
        int maxLen = "connectTimeoutS".length();
        out.printf("  %" + maxLen + "s : %s%n", "active", isActive());
        if (isActive()) {
            out.printf("  %" + maxLen + "s : %s%n", "url", getUrl());
            out.printf("  %" + maxLen + "s : %s%n", "server", getServer());
            out.printf("  %" + maxLen + "s : %s%n", "timeoutS", timeoutS);
            out.printf("  %" + maxLen + "s : %s%n", "connectTimeoutS", connectTimeoutS);
        }
    }
}
