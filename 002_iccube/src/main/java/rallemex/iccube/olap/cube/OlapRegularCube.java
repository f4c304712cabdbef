/*
 * Models a cube that owns its facts. Each measure group added pairs a facts definition with a fact
 * manager, and the cube is factless until the first one arrives. A regular cube is its own
 * underlying, regular and non-empty cube, has no subselect filter, and keeps its calculated
 * members in a manager of its own. Measure groups are found by unique name through the cube fact
 * manager.
 */
package rallemex.iccube.olap.cube;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A cube with its own facts: one or more measure groups.
 */
public class OlapRegularCube extends OlapCube {

    private final OlapFactCubeManager factManager = new OlapFactCubeManager(this);
    private final List<IOlapBuilderBaseFactsDef> cubeFacts = new ArrayList<>();
    private final OlapCubeCalculatedMemberManager calcMemberManager = new OlapCubeCalculatedMemberManager();

    public OlapRegularCube(OlapSchema schema, String name, @Nullable String description) {
        super(schema, name, description);
    }

    /**
     * The cube keeps a Measures dimension of its own, in place of the schema's: it lists the
     * measures of its measure groups only.
     */
    @Override
    protected void addDimension(OlapDimension dimension) {
        // A Measures dimension is swapped for a new one built on the tuple dimensionality index of
        // its measure hierarchy; other dimensions are added unchanged.
        super.addDimension(dimension.isMeasures() ? new OlapMeasuresDimension(dimension.getMeasureHierarchy().getTupleDimensionalityIndex()) : dimension);
    }

    /**
     * Adds to both holders together so facts definitions and measure groups stay in step.
     */
    public void addMeasureGroup(IOlapBuilderBaseFactsDef factsDef, OlapFactMeasureGroupBaseManager measureGroup) {
        cubeFacts.add(factsDef);
        factManager.add(measureGroup);
    }

    @Override
    public boolean isFactless() {
        // Factless is judged by the facts definitions alone.
        return cubeFacts.isEmpty();
    }

    @Override
    public List<IOlapBuilderBaseFactsDef> getCubeFacts() {
        // Returns an unmodifiable copy, so later additions don't show in it.
        return List.copyOf(cubeFacts);
    }

    @Override
    public OlapCube getUnderlying() {
        return this;
    }

    @Override
    public OlapRegularCube getRegularCube() {
        return this;
    }

    @Override
    public OlapRegularCube getNonEmptyCube() {
        return this;
    }

    @Override
    @Nullable
    public OlapSubSelectTupleFilter getSubSelectTupleFilter() {
        return null;
    }

    @Override
    public OlapCubeCalculatedMemberManager getCalcMemberManager() {
        return calcMemberManager;
    }

    @Override
    public List<OlapMember> getCalcMembers() {
        return calcMemberManager.getMembers();
    }

    /**
     * @throws IllegalArgumentException for an unknown measure group
     */
    @Override
    public OlapFactMeasureGroupBaseManager getFactManager(String measureGroupUniqueName) {
        // Unlike the lookup's null, a missing group throws, with its name and this cube in the
        // message.
        OlapFactMeasureGroupBaseManager measureGroup = factManager.lookupMeasureGroup(measureGroupUniqueName);
        if (measureGroup == null) {
            throw new IllegalArgumentException("unknown measure group [" + measureGroupUniqueName + "] in cube " + this);
        }
        return measureGroup;
    }

    @Override
    public OlapFactCubeManager getCubeFactManager() {
        return factManager;
    }

    @Override
    @Nullable
    public OlapFactCubeManager getNullableCubeFactManager() {
        // Null exactly when no measure group has been added.
        return isFactless() ? null : factManager;
    }
}
