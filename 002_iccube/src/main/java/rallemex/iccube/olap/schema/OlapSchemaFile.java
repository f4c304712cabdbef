package rallemex.iccube.olap.schema;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapPartitioningType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A schema file of cubes/ (read with JAXB): its dimensions, whose hierarchies list their levels and
 * their members (nested: a member's children stand inside it, one level deeper), and its cubes,
 * whose measure groups list their measures and their facts. A facts element is one page of facts:
 * its hierarchies (a dimension's name for its first hierarchy, or dimension.hierarchy) and its
 * rows, ';'-separated: a member (name or key) of each hierarchy, then a value per measure (empty
 * for none).
 */
@XmlRootElement(name = "schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapSchemaFile {

    /**
     * Becomes the name of the OlapSchema and of its S_SchemaDef.
     */
    @XmlAttribute(required = true)
    String name;

    /**
     * When absent, a primitive boolean stays false. It is passed as is to S_SchemaDef.
     */
    @XmlAttribute
    boolean factPartitioning;

    @XmlElement(name = "dimension")
    List<Dimension> dimensions = new ArrayList<>();

    @XmlElement(name = "cube")
    List<Cube> cubes = new ArrayList<>();

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Dimension {
        @XmlAttribute(required = true)
        String name;
        @XmlElement(name = "hierarchy")
        List<Hierarchy> hierarchies = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Hierarchy {
        @XmlAttribute(required = true)
        String name;
        @XmlElement(name = "level")
        List<Level> levels = new ArrayList<>();
        /**
         * The members nest one level per depth. A member deeper than the levels listed makes the
         * loader throw.
         */
        @XmlElement(name = "member")
        List<Member> members = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Level {
        @XmlAttribute(required = true)
        String name;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Member {
        @XmlAttribute(required = true)
        String name;
        /**
         * When absent, the loader uses the name as the key. A fact row may give either one.
         */
        @XmlAttribute
        @Nullable
        String key;
        @XmlElement(name = "member")
        List<Member> children = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Cube {
        @XmlAttribute(required = true)
        String name;
        /**
         * A null caption is not recorded by OlapSchemaLocalization.
         */
        @XmlAttribute
        @Nullable
        String caption;
        @XmlAttribute
        @Nullable
        String description;
        @XmlElement(name = "measureGroup")
        List<MeasureGroup> measureGroups = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class MeasureGroup {
        @XmlAttribute(required = true)
        String name;
        /**
         * Defaults to NONE when the attribute is absent.
         */
        @XmlAttribute
        OlapPartitioningType partitioning = OlapPartitioningType.NONE;
        @XmlElement(name = "measure")
        List<Measure> measures = new ArrayList<>();
        @XmlElement(name = "facts")
        List<Facts> facts = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Measure {
        @XmlAttribute(required = true)
        String name;
        /**
         * Defaults to SUM when the attribute is absent.
         */
        @XmlAttribute
        OlapAggregationType aggregation = OlapAggregationType.SUM;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Facts {
        /**
         * When absent, the page is named after the measure group and its position, e.g. "Sales-0"
         * for the first facts of group Sales.
         */
        @XmlAttribute
        @Nullable
        String name;
        /**
         * The order of these names sets the order of the member cells in each row.
         */
        @XmlAttribute(required = true)
        String hierarchies;
        /**
         * Each row needs exactly one cell per hierarchy plus one per measure of the group, or
         * loading throws.
         */
        @XmlElement(name = "row")
        List<String> rows = new ArrayList<>();
    }
}
