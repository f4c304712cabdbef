/*
 * Holds one configured role as JAXB reads it by field access: its required name, an optional
 * builder flag and the names taken from the repeated schema elements.
 */
package rallemex.iccube.authorization.definition.role;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A role of the configuration:
 * <pre>
 *   &lt;role name="analyst" builder="false"&gt;
 *     &lt;schema&gt;Sales&lt;/schema&gt;
 *   &lt;/role&gt;
 * </pre>
 * the names of the schemas it sees and whether it may build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapRoleDefinition {

    @XmlAttribute(name = "name", required = true)
    private String name;

    /**
     * When the attribute is absent, the primitive stays false.
     */
    @XmlAttribute(name = "builder", required = false)
    private boolean builder;

    /**
     * Starts empty, so a role read with no schema element has an empty list, not null.
     */
    @XmlElement(name = "schema", required = false)
    private List<String> schemaNames = new ArrayList<>();

    /**
     * Needed by JAXB, which then sets the fields directly.
     */
    public OlapRoleDefinition() {
    }

    public OlapRoleDefinition(String name, boolean builder, List<String> schemaNames) {
        this.name = name;
        this.builder = builder;
        // Copies the list, so later changes to the caller's list do not reach the role.
        this.schemaNames = new ArrayList<>(schemaNames);
    }

    public String getName() {
        return name;
    }

    public boolean isBuilder() {
        return builder;
    }

    public List<String> getSchemaNames() {
        // Returns the role's own list, so changes made through it change the role.
        return schemaNames;
    }

    @Override
    public String toString() {
        return name + " (builder:" + builder + ") " + schemaNames;
    }
}
