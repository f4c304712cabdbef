/*
 * Tests the demo Sales cube's lookup of entities by MDX identifier, its reports of missing
 * identifier prefixes, and its listing of hierarchies, dimensions and measures under permissions.
 * Restricted serves as the cube, dimension and schema permission at once: it hides the Product
 * dimension and every measure group, which shows how each call filters or shifts by what the role
 * may see. One test loads a copy of the schema with an added hierarchy to check lookups that span
 * request and session hierarchies.
 */
package rallemex.iccube.olap.cube;

import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubeFullControlPermissions;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionMeta;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.schema.DemoSchema;
import rallemex.iccube.olap.schema.OlapSchemaLoader;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class OlapCubeTest {

    private static final OlapCube CUBE = DemoSchema.CUBE;
    /**
     * Full control over the cube; it is the baseline that the Restricted results are compared
     * against.
     */
    private static final IOlapDimensionsPermission ALL = CUBE.getFullControlPermissions();

    /**
     * Sees neither the Product dimension nor the measure group Sales.
     */
    private static class Restricted extends OlapRoleCubeFullControlPermissions implements IOlapSchemaPermission {
        Restricted() {
            super(CUBE);
        }

        @Override
        public boolean isDimensionAuthorized(OlapDimension dimension) {
            return !"Product".equals(dimension.getName(OlapNameContext.DEFAULT_VALUES));
        }

        @Override
        public boolean isMeasureGroupAuthorized(String measureGroupName) {
            // No group is authorized, so Restricted sees no measures; one test overrides this to
            // true.
            return false;
        }

        @Override
        public IOlapCubePermission getCubePermissions(OlapCube cube) {
            return this;
        }

        @Override
        public IOlapDimensionsPermission getDimensionsPermissions(OlapCube cube) {
            return this;
        }
    }

    private static String name(OlapEntity entity) {
        // The cast requires an entity that implements OlapNameIdentifiable, which OlapNullEntity
        // is never passed here to test.
        return ((OlapNameIdentifiable) entity).getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }

    private static OlapEntityIdentifier id(String mdx) {
        return OlapEntityIdentifier.parse(mdx);
    }

    @Test
    void resolvesIdentifiers() {
        // The unique name spells out dimension, hierarchy, the All member, Europe and France.
        String france = "[Geography].[Geography].[All].[Europe].[France]";
        assertEquals(france, name(DemoSchema.lookup("[Geography].[Europe].[France]")));
        assertEquals(france, name(DemoSchema.lookup("[Geography].[Geography].[Country].[France]")));
        // The &[FR] form looks the member up by key rather than by name.
        assertEquals(france, name(DemoSchema.lookup("[Geography].&[FR]")));
        // no dimension prefix: the cube's own dimensions are searched
        assertEquals(france, name(DemoSchema.lookup("[France]")));
        assertInstanceOf(OlapDimension.class, DemoSchema.lookup("[Time]"));
        assertInstanceOf(OlapHierarchy.class, DemoSchema.lookup("[Time].[Calendar]"));
        assertInstanceOf(OlapLevel.class, DemoSchema.lookup("[Time].[Calendar].[Quarter]"));
        assertInstanceOf(OlapMeasureMember.class, DemoSchema.lookup("[Measures].[Amount]"));
        // An unknown member yields the shared OlapNullEntity instance rather than null.
        assertSame(OlapNullEntity.INSTANCE, DemoSchema.lookup("[Geography].[Atlantis]"));
        // a dimension first: [Geography] is not searched as a member elsewhere
        assertSame(OlapNullEntity.INSTANCE, DemoSchema.lookup("[Geography].[Laptop]"));
        // unauthorized dimensions are not seen
        assertSame(OlapNullEntity.INSTANCE, CUBE.lookupEntityByMdxIdentifier(OlapNameContext.DEFAULT_VALUES, new Restricted(), null, null, id("[Laptop]")));
    }

    @Test
    void sessionHierarchiesResolveWhatTheRequestOnesMiss(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("fiscal.xml");
        // The replacement adds a Fiscal hierarchy before the closing tag of the dimension that
        // precedes <cube. If that exact text is not in the file, the file is written unchanged and
        // the lookup below finds nothing.
        Files.writeString(file, Files.readString(DemoSchema.FILE.toPath()).replace("    </dimension>\n    <cube", """
                <hierarchy name="Fiscal"><level name="Year"/><member name="FY24"/></hierarchy>
                </dimension><cube"""));
        OlapCube cube = new OlapSchemaLoader(new OlapEngineComponentConfiguration()).load(file.toFile()).lookupCube("Sales");
        // The last dimension is Time, whose hierarchies are now Calendar then Fiscal.
        List<OlapHierarchy> calendarAndFiscal = cube.getDimensions(cube.getFullControlPermissions()).getLast().getHierarchies();
        // FY24 is no Calendar member, so it must be found through Fiscal, the hierarchy in the
        // last list.
        OlapEntity fy24 = cube.lookupEntityByMdxIdentifier(OlapNameContext.DEFAULT_VALUES, cube.getFullControlPermissions(),
                List.of(calendarAndFiscal.getFirst()), List.of(calendarAndFiscal.getLast()), id("[Time].[FY24]"));
        assertEquals("[Time].[Fiscal].[All].[FY24]", name(fy24));
    }

    @Test
    void reportsMissingPrefixes() {
        OlapNameContext nc = OlapNameContext.DEFAULT_VALUES;
        // Each isMissing call returns the unknown prefix as text, or null when the prefix exists
        // or is too short to judge.
        assertEquals("[Foo]", CUBE.isMissingDimension(ALL, nc, id("[Foo].[Bar].[Baz]")));
        assertNull(CUBE.isMissingDimension(ALL, nc, id("[Time].[Bar]")));
        assertEquals("[Time].[Nope]", CUBE.isMissingHierarchy(ALL, nc, id("[Time].[Nope].[X]")));
        // Two parts are not reported: [Nope] could still be a member of Time.
        assertNull(CUBE.isMissingHierarchy(ALL, nc, id("[Time].[Nope]")));
        // With [Foo] unknown, the whole two-part prefix is reported as a missing hierarchy.
        assertEquals("[Foo].[Bar]", CUBE.isMissingHierarchy(ALL, nc, id("[Foo].[Bar]")));
        assertEquals("[Time].[Calendar].[Month]", CUBE.isMissingLevel(ALL, nc, id("[Time].[Calendar].[Month].[X]")));
        assertNull(CUBE.isMissingLevel(ALL, nc, id("[Time].[Calendar].[Month]")));
        // A known level and member give null.
        assertNull(CUBE.isMissingLevel(ALL, nc, id("[Time].[Calendar].[Year].[2024]")));
        // A hierarchy name on its own is a prefix, so [Calendar].[X] returns true.
        assertTrue(CUBE.isDimensionOrHierarchyPrefix(ALL, nc, id("[Calendar].[X]")));
        assertFalse(CUBE.isDimensionOrHierarchyPrefix(ALL, nc, id("[Foo]")));
    }

    @Test
    void hierarchiesDimensionsAndMeasures() {
        assertEquals("[Measures].[Measures]", name(CUBE.lookupHierarchyByPosition(ALL, 0)));
        // Positions count the visible hierarchies from Measures at 0; Time.Calendar is at 3, and 4
        // is past the end, which returns OlapNullEntity.
        assertEquals("[Time].[Calendar]", name(CUBE.lookupHierarchyByPosition(ALL, 3)));
        assertSame(OlapNullEntity.INSTANCE, CUBE.lookupHierarchyByPosition(ALL, 4));
        // With Product hidden the positions shift, so Calendar moves to 2.
        assertEquals("[Time].[Calendar]", name(CUBE.lookupHierarchyByPosition(new Restricted(), 2)));
        assertEquals("[Product].[Product]", name(CUBE.lookupHierarchyByTupleDimensionalityIndex(ALL, 2)));
        // The dimensionality index does not shift: index 2 is Product, and with Product hidden the
        // lookup returns null.
        assertNull(CUBE.lookupHierarchyByTupleDimensionalityIndex(new Restricted(), 2));

        // The anonymous subclass authorizes every measure group, so both measures of Sales are
        // listed in order.
        assertEquals(List.of("Amount", "Quantity"), CUBE.getMeasuresMembers(new Restricted() {
            @Override
            public boolean isMeasureGroupAuthorized(String measureGroupName) {
                return true;
            }
        }, "Sales").stream().map(m -> m.getName(OlapNameContext.DEFAULT_VALUES)).toList());
        assertEquals(List.of(), CUBE.getMeasuresMembers(new Restricted(), "Sales"));

        // Measures is left out; Restricted also drops Product.
        assertEquals(List.of("Geography", "Product", "Time"), CUBE.getOwnDimensionsWithoutMeasures(ALL).stream().map(d -> d.getName(OlapNameContext.DEFAULT_VALUES)).toList());
        assertEquals(List.of("Geography", "Time"), CUBE.getOwnDimensionsWithoutMeasures(new Restricted()).stream().map(d -> d.getName(OlapNameContext.DEFAULT_VALUES)).toList());
        // Restricted yields three entries; the first entry's group names are empty under
        // Restricted and "Sales" under full control.
        List<OlapDimensionMeta> meta = CUBE.getDimensionsMeta(Locale.ENGLISH, new Restricted(), ALL);
        assertEquals(3, meta.size());
        assertEquals(List.of(), meta.getFirst().measureGroupNames());
        assertEquals(List.of("Sales"), CUBE.getDimensionsMeta(Locale.ENGLISH, CUBE.getFullControlPermissions(), ALL).getFirst().measureGroupNames());
        // The English caption of the cube is its name.
        assertEquals("Sales", CUBE.getCaption(Locale.ENGLISH, OlapNameContext.DEFAULT_VALUES));
    }
}
