/*
 * Holds a schema's dimensions and cubes in the order they are added, with a localization of cube
 * captions and a case-insensitive repository of declared functions, all created with the schema
 * and never replaced. OlapSchemaLoader fills it: it adds the measures dimension, then the file's
 * dimensions, then each cube once that cube's measure groups are loaded. Cube lookup and function
 * removal both match names without regard to case. Generating and registering native Java
 * functions always throw UnsupportedOperationException.
 */
package rallemex.iccube.olap.schema;

import rallemex.common.exception.CdErrorLocation;
import rallemex.common.javacompiler.CompiledCode;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A schema: its dimensions (the Measures dimension first) and its cubes.
 */
public class OlapSchema {

    /**
     * Also what toString returns, so a schema prints as its bare name.
     */
    private final String name;
    /**
     * The loader adds the measures dimension first and then the file's dimensions in file order,
     * which is the order in which it numbers their hierarchies from 1.
     */
    private final List<OlapDimension> dimensions = new ArrayList<>();
    /**
     * Kept in addition order; getCubes wraps this list in a read-only view, unlike getDimensions.
     */
    private final List<OlapCube> cubes = new ArrayList<>();
    private final OlapSchemaLocalization localization = new OlapSchemaLocalization();
    private final OlapSchemaFunctionRepository functionRepository = new OlapSchemaFunctionRepository();

    public OlapSchema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addDimension(OlapDimension dimension) {
        dimensions.add(dimension);
    }

    public void addCube(OlapCube cube) {
        cubes.add(cube);
    }

    /**
     * Returns the live internal list, in definition order.
     */
    public List<OlapDimension> getDimensions() {
        return dimensions;
    }

    /**
     * The number of hierarchies of the schema: their tuple dimensionality indexes run from 0 to
     * this count less one.
     */
    public int getHierarchyCount() {
        // Sums over every dimension, the measures dimension included: dimensions of 1, 2 and 1
        // hierarchies give 4.
        return dimensions.stream().mapToInt(dimension -> dimension.getHierarchies().size()).sum();
    }

    public List<OlapCube> getCubes() {
        // A view rather than a copy, so cubes added later through addCube show through it.
        return Collections.unmodifiableList(cubes);
    }

    @Nullable
    public OlapCube lookupCube(String cubeName) {
        // A linear scan in addition order: when two cubes differ only by case, the first one added
        // wins. Null when none matches.
        for (OlapCube cube : cubes) {
            if (OlapCaseInsensitiveName.equals(cube.getName(OlapNameContext.DEFAULT_VALUES), cubeName)) {
                return cube;
            }
        }
        return null;
    }

    public OlapSchemaLocalization getLocalization() {
        return localization;
    }

    /**
     * The schema files define no perspective.
     */
    @Nullable
    public OlapPerspective getDefaultPerspective() {
        return null;
    }

    public OlapDimensionality toDimensionality(OlapTupleDimensionality tupleDimensionality) {
        // Maps each hierarchy to its dimension in the tuple's order, without removing duplicates:
        // two hierarchies of one dimension give that dimension twice.
        return new OlapDimensionality(tupleDimensionality.getHierarchies().stream().map(OlapHierarchy::getDimension).toList());
    }

    public OlapSchemaFunctionRepository getFunctionRepository() {
        return functionRepository;
    }

    /**
     * @throws OlapEvaluationException for an unknown function
     */
    public void removeDeclaredFunction(@Nullable CdErrorLocation location, IOlapSchemasPermission permissions, String name) {
        // remove returns the function it dropped, so null means no function of that name, compared
        // without case, was declared.
        if (functionRepository.remove(name) == null) {
            throw new OlapEvaluationException(location, OlapErrorCode.UNKNOWN_FUNCTION, name);
        }
    }

    /**
     * Functions written in Java are not supported: the MDX of this engine declares none.
     */
    public CompiledCode generateNativeFunctionByteCode(IOlapEvaluationExceptionContext context, OlapDeclaredFunction function) {
        throw new UnsupportedOperationException("native function [" + function.getName() + "]");
    }

    public void registerNativeFunctions(CompiledCode code) {
        // Fails in the same way as generation, naming the compiled class instead of the function.
        throw new UnsupportedOperationException("native function [" + code.className() + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
