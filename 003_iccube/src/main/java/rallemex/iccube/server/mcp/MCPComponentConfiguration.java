/*
 * Holds the JAXB-bound settings of the "mcp" element: the on/off flag, the endpoint URL, the
 * authentication filters and an optional address. validate checks the element only when it is
 * active: the URL must be non-blank and there must be at least one filter, none blank. The raw URL
 * is turned into two forms, a bare endpoint path for the MCP transport and a wildcard mapping for
 * the servlet. log prints the effective values.
 */
package rallemex.iccube.server.mcp;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "mcp")
public class MCPComponentConfiguration {
    /**
     * A Boolean rather than a boolean so that a missing attribute stays null, which isActive
     * treats as active.
     */
    @XmlAttribute(name = "active" , required = false)
    private Boolean active;

    @XmlElement(name = "url", required = true)
    private String url;

    @XmlElement(name = "filter", required = true)
    private List<String> filters;

    @XmlElement(name = "address", required = false)
    private String address;
    
    //--
    
    protected MCPComponentConfiguration() {
    }
    
    public MCPComponentConfiguration(Boolean active) {
        this.active = active;
    }

    //--
    
    public void validate() throws OlapConfigurationException {
        if (!isActive()) {
            return;
        }
        
        // For example a url of "   " is rejected here as a missing url component.
        if (url == null || CdStringUtils.isNullOrBlank(url)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                    new Serializable[]{"url"});
        }

        // An empty filter list and a list holding a blank entry are reported the same way, as a
        // missing authentication filter.
        if (filters == null || filters.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                    new Serializable[]{"MCP authentication filter"});
        }

        for (String filter : filters) {
            if (CdStringUtils.isNullOrBlank(filter)) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
                        new Serializable[]{"MCP authentication filter"});
            }
        }
    }

    //--

    //if the element is not defined, the component is active
    public boolean isActive() {
        return active == null || active;
    }

    /**
     * Assumes url is set, which validate ensures for an active element; surrounding spaces are
     * dropped.
     */
    public String getUrl() {
        return url.trim();
    }

    public String getUrlForMCP() {
        String u = url.trim();
        if (u.endsWith("/")) {
            return u.substring(0, u.length() - 1);
        }
        else if (u.endsWith("/*")) {
            return u.substring(0, u.length() - 2);
        }
        else {
            return u;
        }
    }

    public String getUrlForServlet() {
        String u = url.trim();
        if (u.endsWith("*")) {
            return u;
        }
        else if (u.endsWith("/")) {
            return u + "*";
        }
        else {
            return u + "/*";
        }
    }

    public List<String> getFilterConfiguration() {
        return filters;
    }

    //--

    @Nullable
    public String getAddress() {
        // A blank address is reported as null, so callers need only test for null.
        return CdStringUtils.isNotNullAndNotBlank(address) ? address : null;
    }

    //--

    public void log(PrintStream out) {
        out.println();
        out.println("-- MCP -----");
        out.println();

        if (!isActive()) {
            // The key column is right-aligned to the longest key printed. Here only "active" is
            // printed, so it takes six characters.
            int maxLen = "active".length();

            out.printf("  %" + maxLen + "s : %s%n", "active", false);
        }
        else {
            // "address" is the longest of the three keys at seven characters, so "url" prints as
            // four spaces plus "url" and the colons line up.
            int maxLen = "address".length();

            out.printf("  %" + maxLen + "s : %s%n", "active", true);
            out.printf("  %" + maxLen + "s : %s%n", "url", getUrl());
            out.printf("  %" + maxLen + "s : %s%n", "address", getAddress());
        }
    }

}
