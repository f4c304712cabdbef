/*
 * Wraps the statement execution context for the evaluation of SELECT expressions. Cube lookups go
 * through the statement's cube, filtered by the request's dimension permissions, which are fetched
 * again on each call. It also holds the state of one evaluation: a stack of parameter frames for
 * declared function calls, and a list of named sets used as a stack with marks. It further holds a
 * reference map keyed by instruction identity and the visual totals clusters collected so far.
 * Built-in functions come from a fixed map of three, and declared functions come from the schema's
 * repository.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.exception.CdErrorLocation;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.function.mdx.set.OlapCrossJoinFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapMembersFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapNameToSetFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsCluster;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * The context the expressions of an MDX SELECT are evaluated in: the statement's cube under the
 * request's permissions, the parameters of the declared functions being called, the named sets.
 */
public class OlapEvaluationContext extends GFContext implements IOlapPrepareContext {

    /**
     * Keyed by the name lowercased with Locale.ROOT, so lookups ignore case and do not depend on
     * the default locale. The map is shared by all contexts. Collectors.toMap throws on a
     * duplicate key, so two functions with the same lowercased name would fail class
     * initialization.
     */
    private static final Map<String, OlapFunction> FUNCTIONS = Stream.of(new OlapCrossJoinFunction(), new OlapMembersFunction(), new OlapNameToSetFunction())
            .collect(Collectors.toMap(f -> f.getName().toLowerCase(Locale.ROOT), f -> f));

    final OlapMdxStatementExecutionContext statementExecutionContext;
    private final boolean inSubQuery;
    /**
     * One frame per declared function call in progress. Only the top frame is searched, so a
     * nested call does not see its caller's parameters.
     */
    private final Deque<Map<String, OlapEntity>> parameters = new ArrayDeque<>();
    /**
     * Kept in push order: later entries hide earlier ones with the same name, and a mark is a size
     * of this list.
     */
    private final List<OlapAsNamedSetPreparedInstr> namedSets = new ArrayList<>();
    /**
     * An IdentityHashMap, so two instructions that are equal but are distinct objects get separate
     * references.
     */
    private final Map<OlapInstr, OlapPreparedInstrRef> references = new IdentityHashMap<>();
    /**
     * Clusters are appended in the order they are registered.
     */
    private final List<OlapVisualTotalsCluster> visualTotals = new ArrayList<>();

    public OlapEvaluationContext(OlapMdxStatementExecutionContext statementExecutionContext, boolean inSubQuery) {
        this.statementExecutionContext = statementExecutionContext;
        this.inSubQuery = inSubQuery;
    }

    /**
     * The entity as a set: a member or a tuple is a set of one tuple, the MDX null an empty set;
     * null for other entities.
     */
    @Nullable
    public static OlapTupleSet<OlapTuple> asSet(OlapEntity entity) {
        // The MDX null check comes first, so a null entity of any kind becomes the empty set.
        if (entity.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        if (entity instanceof OlapMember member) {
            // A member is wrapped into a tuple of one member and then handled by the tuple case
            // below.
            entity = OlapTupleFactory.instance(member);
        }
        if (entity instanceof OlapTuple tuple) {
            return OlapSetFactory.create(tuple.getTupleDimensionality(), List.of(tuple));
        }
        // The cast is unchecked: any tuple set is treated as a set of plain tuples. Scalars and
        // other entities give null.
        @SuppressWarnings("unchecked")
        OlapTupleSet<OlapTuple> set = entity instanceof OlapTupleSet<?> tupleSet ? (OlapTupleSet<OlapTuple>) tupleSet : null;
        return set;
    }

    /**
     * Evaluates the body with the parameters bound to the values (see lookupCurrent).
     */
    public OlapEntity evalWithParameters(List<OlapDeclaredFunctionParameter> names, List<OlapEntity> values, OlapInstr body) {
        // Names are lowercased with Locale.ROOT to match lookupCurrent. values must be at least as
        // long as names, or get throws IndexOutOfBoundsException. Extra values are ignored, and a
        // repeated name keeps its last value.
        Map<String, OlapEntity> frame = new HashMap<>();
        for (int idx = 0; idx < names.size(); idx++) {
            frame.put(names.get(idx).name().toLowerCase(Locale.ROOT), values.get(idx));
        }
        // The pop in finally restores the caller's frame even when the body throws, so pushes and
        // pops stay balanced.
        parameters.push(frame);
        try {
            return body.eval(this);
        } finally {
            parameters.pop();
        }
    }

    public OlapConstrainedEvaluationContext createConstrainedExecutionContext(OlapFunction function) {
        // Wraps this context, together with the function being called, for a constrained
        // evaluation.
        return new OlapConstrainedEvaluationContext(this, function);
    }

    public OlapCube getCube() {
        return statementExecutionContext.getCube();
    }

    public boolean isInSubQuery() {
        return inSubQuery;
    }

    public boolean isStatic() {
        return false;
    }

    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return GFEvalTupleVisibility.ALL;
    }

    public String getUserName() {
        return statementExecutionContext.getRequestContext().getUser().getName();
    }

    /**
     * @throws OlapEvaluationException for a malformed identifier
     */
    public OlapEntityIdentifier compileIdentifier(String string) {
        try {
            // The string is trimmed first. A parse failure, thrown as IllegalArgumentException,
            // becomes an MDX_SYNTAX_ERROR that carries the parser's message.
            return OlapEntityIdentifier.parse(string.trim());
        } catch (IllegalArgumentException ex) {
            throw new OlapEvaluationException(this, OlapErrorCode.MDX_SYNTAX_ERROR, ex.getMessage());
        }
    }

    public int getHierarchyCount() {
        // This method and the lookups below all pass the current dimension permissions, so
        // dimensions and hierarchies they hide are neither counted nor found.
        return getCube().getHierarchyCount(getDimensionsPermissions());
    }

    @Nullable
    public OlapHierarchy getDefaultTimeHierarchy() {
        return getCube().getDefaultTimeHierarchy(getDimensionsPermissions());
    }

    public List<OlapDimension> getAllDimensions() {
        return getCube().getDimensions(getDimensionsPermissions());
    }

    public OlapNonScalarEntity lookupHierarchy(int ordinal) {
        return getCube().lookupHierarchyByPosition(getDimensionsPermissions(), ordinal);
    }

    protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        return getCube().lookupEntityByMdxIdentifier(nameContext, getDimensionsPermissions(), null, null, identifier);
    }

    public OlapNonScalarEntity lookupUserDefinedMeasureByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // User-defined measures visible under the member filter are matched by unique name,
        // case-insensitively, against the identifier's MDX string. The first match wins, and no
        // match yields the MDX null entity.
        return lookupByUniqueName(nameContext, lookupUserDefinedMeasures(getMemberFilter()), identifier);
    }

    public List<OlapUserMeasureMember> lookupUserDefinedMeasures(@Nullable OlapMemberFilter filter) {
        return getCube().getUserMeasures(filter);
    }

    public OlapNonScalarEntity lookupCalculatedMemberByMdxIdentifier(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // Uses the same unique-name match, over all the cube's calculated members; no member
        // filter is passed here.
        return lookupByUniqueName(nameContext, getAllCalculatedMembers(), identifier);
    }

    private static OlapNonScalarEntity lookupByUniqueName(OlapNameContext nameContext, List<? extends OlapMember> members, OlapEntityIdentifier identifier) {
        return members.stream().filter(member -> OlapCaseInsensitiveName.equals(member.getUniqueName(nameContext), identifier.asMdxString()))
                .findFirst().map(OlapNonScalarEntity.class::cast).orElse(OlapNullEntity.INSTANCE);
    }

    /**
     * The schema files define no named set: only the sets named in the statement.
     */
    public OlapNonScalarEntity lookupSetByMdxIdentifier(OlapEntityIdentifier identifier) {
        // Only a name with a single regular part can denote a named set; any other identifier
        // yields the MDX null entity.
        String name = identifier.asSingleRegularName();
        return name != null ? lookupAsNamedSet(name) : OlapNullEntity.INSTANCE;
    }

    public List<OlapMember> getAllCalculatedMembers() {
        return getCube().getCalcMembers();
    }

    public OlapTupleSet<OlapTuple> getAxis(int number) {
        return statementExecutionContext.getAxis(number);
    }

    public void addVisualTotalsCluster(OlapVisualTotalsCluster cluster) {
        visualTotals.add(cluster);
    }

    /* IOlapPrepareContext */

    @Override
    public String getUsage() {
        return "statement";
    }

    @Override
    public boolean isForAuthExpression() {
        return false;
    }

    @Override
    public boolean isForSubSelectExpression() {
        // An evaluation inside a subquery counts as a sub-select expression.
        return inSubQuery;
    }

    @Override
    public boolean isForCellPropertyExpression() {
        return false;
    }

    @Override
    public int getInternalTupleListCount() {
        return statementExecutionContext.getInternalTupleListCount();
    }

    @Override
    public int getInternalTupleListCountCJ() {
        return statementExecutionContext.getInternalTupleListCountCJ();
    }

    @Override
    public OlapInstrExecListener getInstrExecListener() {
        return statementExecutionContext.getInstrExecListener();
    }

    @Override
    public IOlapDimensionsPermission getDimensionsPermissions() {
        // Recomputed on every call from the permissions of the statement's schema and the current
        // cube.
        return statementExecutionContext.getSchemaPermissions().getSchemaPermissions(statementExecutionContext.getSchema()).getDimensionsPermissions(getCube());
    }

    @Override
    @Nullable
    public OlapMemberFilter getMemberFilter() {
        return getDimensionsPermissions().getMemberFilter();
    }

    @Override
    @Nullable
    public OlapTupleFilter getMemberTupleFilter() {
        // No tuple filter applies in a SELECT.
        return null;
    }

    /**
     * A SELECT without slicer has no current member.
     */
    @Override
    @Nullable
    public OlapMember getNullableCurrentMember(OlapHierarchy hierarchy) {
        return null;
    }

    @Override
    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return statementExecutionContext.getTupleDimensionalityCache();
    }

    @Override
    public OlapProperties getRequestProperties() {
        return statementExecutionContext.getRequestProperties();
    }

    @Override
    public void assertEntityUsage(OlapEntityIdentifier entityId, OlapNonScalarEntity nonScalarEntity) {
        // every entity may be used in any place of the SELECT
    }

    @Override
    public OlapNameContext getNameContext() {
        return OlapNameContext.DEFAULT_VALUES;
    }

    @Override
    public String getUnderlyingCubeName(OlapNameContext nameContext) {
        return getCube().getUnderlying().getName(nameContext);
    }

    /**
     * The value of a parameter of the declared function being called.
     */
    @Override
    @Nullable
    public OlapEntity lookupCurrent(String identifier) {
        // Only the innermost frame is searched. Outside any declared function call, the stack is
        // empty, so peek returns null and so does the lookup.
        Map<String, OlapEntity> frame = parameters.peek();
        return frame != null ? frame.get(identifier.toLowerCase(Locale.ROOT)) : null;
    }

    @Override
    public Object markAsNamedSet() {
        // The mark is the current size of the list, boxed as an Integer.
        return namedSets.size();
    }

    @Override
    public void pushAsNamedSet(OlapAsNamedSetPreparedInstr instr) {
        namedSets.add(instr);
    }

    @Override
    public void resetAsNamedSetToMark(@Nullable Object mark) {
        // A null mark resets the list to empty. For example, with mark 2 and four named sets
        // pushed, entries 2 and 3 are removed. A mark that is not an Integer fails the cast.
        int size = mark != null ? (Integer) mark : 0;
        namedSets.subList(size, namedSets.size()).clear();
    }

    @Override
    public OlapNonScalarEntity lookupAsNamedSet(String identifier) {
        // The search starts from the most recent entry, so a later named set hides an earlier one
        // with the same name. The match is executed in this context on each lookup.
        for (int idx = namedSets.size() - 1; idx >= 0; idx--) {
            if (OlapCaseInsensitiveName.equals(namedSets.get(idx).getName(), identifier)) {
                return (OlapNonScalarEntity) namedSets.get(idx).execute(this);
            }
        }
        return OlapNullEntity.INSTANCE;
    }

    @Override
    public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext, int tupleItemNum, OlapEntityIdentifier entityId) {
        OlapNonScalarEntity entity = lookupCubeEntityByMdxIdentifier(nameContext, entityId);
        // Cube entities take priority: only when the cube finds nothing is the identifier tried as
        // a named set.
        return entity.isMdxNull() ? lookupSetByMdxIdentifier(entityId) : entity;
    }

    @Override
    public boolean isDimensionOrHierarchyPrefix(OlapEntityIdentifier entityId) {
        return getCube().isDimensionOrHierarchyPrefix(getDimensionsPermissions(), OlapNameContext.DEFAULT_VALUES, entityId);
    }

    @Override
    @Nullable
    public String isMissingDimension(OlapEntityIdentifier entityId) {
        return getCube().isMissingDimension(getDimensionsPermissions(), OlapNameContext.DEFAULT_VALUES, entityId);
    }

    @Override
    @Nullable
    public String isMissingHierarchy(OlapEntityIdentifier entityId) {
        return getCube().isMissingHierarchy(getDimensionsPermissions(), OlapNameContext.DEFAULT_VALUES, entityId);
    }

    @Override
    @Nullable
    public String isMissingLevel(OlapEntityIdentifier entityId) {
        return getCube().isMissingLevel(getDimensionsPermissions(), OlapNameContext.DEFAULT_VALUES, entityId);
    }

    @Override
    @Nullable
    public OlapIntrinsicMemberProperty getIntrinsicProperty(String propertyName) {
        // Property names are resolved without reference to the cube or the permissions.
        return OlapIntrinsicMemberProperty.lookup(propertyName);
    }

    @Override
    public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
        Locale locale = statementExecutionContext.getRequestContext().getUser().getLocale();
        // English is used when the user has no locale.
        return new OlapMemberPropertyEvalContext(locale != null ? locale : Locale.ENGLISH);
    }

    @Override
    @Nullable
    public OlapDeclaredFunction lookupDeclaredFunction(String name) {
        // Declared functions come from the statement's schema, so the same name can resolve
        // differently in another schema.
        return statementExecutionContext.getSchema().getFunctionRepository().lookup(name);
    }

    @Override
    @Nullable
    public OlapFunction lookupRegularFunction(String name) {
        return FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isAcceptingFunctionCall(OlapFunction function) {
        // Every function is accepted in a plain SELECT context.
        return true;
    }

    @Override
    public boolean isConstrained() {
        return false;
    }

    @Override
    public <T> T onConstrainedViolation() {
        // Reaching this in an unconstrained context is an internal error. The message names the
        // usage, "statement".
        throw new IllegalStateException("internal error: no constraint in a " + getUsage() + " context");
    }

    @Override
    public void clearReferences() {
        // Forgets every instruction's reference, so the next setReference for an instruction
        // creates a new one.
        references.clear();
    }

    @Override
    public OlapPreparedInstrRef getReference(OlapInstr olapInstr) {
        // Returns null when setReference was not called for this instruction object since the last
        // clearReferences.
        return references.get(olapInstr);
    }

    @Override
    public OlapPreparedInstrRef setReference(OlapInstr olapInstr) {
        // The reference is created at most once per instruction object, so repeated calls return
        // the same reference.
        return references.computeIfAbsent(olapInstr, instr -> new OlapPreparedInstrRef());
    }

    /* IOlapEvaluationExceptionContext, IOlapCancellingContext */

    @Override
    @Nullable
    public CdErrorLocation getErrorLocation() {
        // The error location and cancellation state are delegated to the statement context, so
        // every evaluation context of one statement reads the same values.
        return statementExecutionContext.getErrorLocation();
    }

    @Override
    public boolean isCancelling() {
        return statementExecutionContext.isCancelling();
    }

    @Override
    public void assertNotCancelling(String message) {
        statementExecutionContext.assertNotCancelling(message);
    }
}
