/*
 * Maps bin/icCube.xml onto JAXB-annotated fields. load first replaces each ${...} in the raw text
 * and then unmarshals the result. validate has to run before log or the getters are relied on: it
 * rejects a missing http or engine element and any user without a name, password or known role.
 * Users and roles are lists scanned in order, so a name look-up returns the first entry whose name
 * is exactly equal.
 */
package rallemex.iccube.server;

import rallemex.common.security.CdPassword;
import rallemex.common.xml.CdPasswordXmlAdapter;
import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.common.xml.CdXmlUnmarshallerListeners;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.server.ai.AIComponentConfiguration;
import rallemex.iccube.server.mcp.MCPComponentConfiguration;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The server configuration (bin/icCube.xml): HTTP, the users of the sign-in stand-in, the roles, the
 * engine, and the AI and MCP components. Each ${...} of the file is replaced (CdXmlParametersUtils.replace).
 */
@XmlRootElement(name = "icCube")
@XmlAccessorType(XmlAccessType.FIELD)
public class IcCubeServerConfiguration {

    /**
     * This role is accepted for a user even when no role element declares it.
     */
    public static final String ADMINISTRATOR_ROLE = "administrator";

    /**
     * Matches "${" followed by at least one character other than "}" and then "}". So "${a}" is
     * replaced, but "${}" is left as it is.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\$\\{[^}]+}");

    @XmlElement(name = "http", required = true)
    private Http http;

    @XmlElementWrapper(name = "users")
    @XmlElement(name = "user")
    private List<User> users = new ArrayList<>();

    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    private List<OlapRoleDefinition> roles = new ArrayList<>();

    @XmlElement(name = "engine", required = true)
    private OlapEngineComponentConfiguration engine;

    @XmlElement(name = "ai")
    @Nullable
    private AIComponentConfiguration ai;

    @XmlElement(name = "mcp")
    @Nullable
    private MCPComponentConfiguration mcp;

    public static IcCubeServerConfiguration load(File file) throws IOException, JAXBException {
        String xml = PARAMETER.matcher(Files.readString(file.toPath()))
                .replaceAll(m -> Matcher.quoteReplacement(CdXmlParametersUtils.replace(m.group())));
        Unmarshaller unmarshaller = JAXBContext.newInstance(IcCubeServerConfiguration.class).createUnmarshaller();
        unmarshaller.setListener(new CdXmlUnmarshallerListeners());
        // The replaced text is unmarshalled from memory; the file on disk is not changed.
        return (IcCubeServerConfiguration) unmarshaller.unmarshal(new StringReader(xml));
    }

    public void validate() throws OlapConfigurationException {
        // An absent element leaves its field null, so http and engine are checked explicitly here.
        if (http == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "http");
        }
        if (engine == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "engine");
        }
        engine.validate();
        for (User user : users) {
            // The first user missing a name, password or role stops validation.
            if (user.name == null || user.password == null || user.role == null) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "user.name/password/role");
            }
            // Role names are compared with exact, case-sensitive equals.
            if (!ADMINISTRATOR_ROLE.equals(user.role) && getRole(user.role) == null) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "role " + user.role);
            }
        }
        // The ai and mcp elements are optional and are validated only when present.
        if (ai != null) {
            ai.validate();
        }
        if (mcp != null) {
            mcp.validate();
        }
    }

    public void log(PrintStream out) {
        out.println();
        out.println("-- HTTP -----");
        out.println();
        // Labels are right-aligned to 11 characters so the values line up.
        out.printf("  %11s : %s%n", "port", http.port);
        out.printf("  %11s : %s%n", "contextPath", http.contextPath);
        out.println();
        out.println("-- Sign-in (stand-in) -----");
        out.println();
        // Users are printed by name and role only; passwords are never written.
        users.forEach(user -> out.printf("  %11s : %s%n", user.name, user.role));
        roles.forEach(role -> out.printf("  %11s : %s%n", "role", role));
        out.println();
        out.println("-- Engine -----");
        out.println();
        for (OlapEngineMdxEvalProfile profile : engine.getMdxEvalProfiles()) {
            out.printf("  %11s : %s (timeout:%ss threads:%s)%n", "profile", profile, profile.getTimeoutS(), profile.getCellThreadCount());
        }
        if (ai != null) {
            ai.log(out);
        }
        if (mcp != null) {
            mcp.log(out);
        }
    }

    public int getPort() {
        return http.port;
    }

    public String getContextPath() {
        return http.contextPath;
    }

    @Nullable
    public User getUser(String name) {
        // Relies on validate having rejected users without a name, since user.name.equals would
        // fail on one. Returns null when no user matches.
        return users.stream().filter(user -> user.name.equals(name)).findFirst().orElse(null);
    }

    public List<OlapRoleDefinition> getRoles() {
        return roles;
    }

    @Nullable
    public OlapRoleDefinition getRole(String name) {
        // If two roles share a name, the first one declared is returned.
        return roles.stream().filter(role -> role.getName().equals(name)).findFirst().orElse(null);
    }

    public OlapEngineComponentConfiguration getEngine() {
        return engine;
    }

    /**
     * Null when the file has no ai element.
     */
    @Nullable
    public AIComponentConfiguration getAI() {
        return ai;
    }

    /**
     * Null when the file has no mcp element.
     */
    @Nullable
    public MCPComponentConfiguration getMCP() {
        return mcp;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Http {
        @XmlAttribute(name = "port", required = true)
        int port;

        @XmlAttribute(name = "contextPath")
        String contextPath = "/icCube";
    }

    /**
     * A user of the sign-in stand-in.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class User {
        @XmlAttribute(name = "name", required = true)
        private String name;

        @XmlAttribute(name = "password", required = true)
        @XmlJavaTypeAdapter(CdPasswordXmlAdapter.class)
        private CdPassword password;

        @XmlAttribute(name = "role", required = true)
        private String role;

        public String getName() {
            return name;
        }

        public String getRole() {
            return role;
        }

        public boolean isPassword(String clear) {
            // Compares the given text with the stored clear text exactly; clear must not be null.
            return clear.equals(password.clear);
        }
    }
}
