/*
 * Wraps an existing evaluation context while one function is evaluated, and limits what that
 * function may reach. Cube entity lookups, missing dimension, hierarchy and level checks,
 * user-defined measures, calculated members, named sets, the static flag and tuple visibility are
 * forwarded to the wrapped context. Broader queries such as the user name, identifier compilation,
 * hierarchy and dimension listings, axes and visual totals go to onConstrainedViolation instead.
 * That method throws an OlapFunctionEvaluationException carrying CONSTRAINED_VIOLATED and the
 * function's name.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsCluster;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapConstrainedEvaluationContext extends OlapEvaluationContext {
  /**
   * Every forwarded call goes to this wrapped context, not to the superclass state.
   */
  private final OlapEvaluationContext decorated;
  /**
   * Only the function's name is read, to label the violation error.
   */
  private final OlapFunction function;

  public OlapConstrainedEvaluationContext(final OlapEvaluationContext context, final OlapFunction function) {
    // The superclass is built from the wrapped context's statement execution context and its
    // sub-query flag, so both contexts work on the same statement.
    super(context.statementExecutionContext, context.isInSubQuery());
    decorated = context;
    this.function = function;
  }

  @Override
  public String getUsage() {
    return "constrained";
  }

  @Override
  public OlapCube getCube() {
    return decorated.getCube();
  }

  @Override
  protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier(final OlapNameContext nameContext, final OlapEntityIdentifier identifier) {
    return decorated.lookupCubeEntityByMdxIdentifier(nameContext, identifier);
  }

  @Override
  public boolean isDimensionOrHierarchyPrefix(final OlapEntityIdentifier identifier) {
    return decorated.isDimensionOrHierarchyPrefix(identifier);
  }

  @Override
  public @Nullable String isMissingDimension(final OlapEntityIdentifier id) {
    return decorated.isMissingDimension(id);
  }

  @Override
  public @Nullable String isMissingHierarchy(final OlapEntityIdentifier id) {
    return decorated.isMissingHierarchy(id);
  }

  @Override
  public @Nullable String isMissingLevel(final OlapEntityIdentifier id) {
    return decorated.isMissingLevel(id);
  }

  @Override
  public boolean isConstrained() {
    return true;
  }

  @Override
  public <T> T onConstrainedViolation() {
    // This never returns normally. Callers write return onConstrainedViolation() only to satisfy
    // their own return type.
    throw new OlapFunctionEvaluationException(this, function.getName(), OlapErrorCode.CONSTRAINED_VIOLATED);
  }

  @Override
  public OlapConstrainedEvaluationContext createConstrainedExecutionContext(final OlapFunction function) {
    // A constrained context cannot be constrained again. Asking it to wrap another function throws
    // a programming exception instead of nesting a second wrapper.
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public String getUserName() {
    return onConstrainedViolation();
  }

  @Override
  public OlapEntityIdentifier compileIdentifier(final String string) {
    return onConstrainedViolation();
  }

  @Override
  public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
    return onConstrainedViolation();
  }

  @Override
  public int getHierarchyCount() {
    // The call throws in this class, so the -1 below is never reached.
    onConstrainedViolation();
    return -1;
  }

  @Override
  public @Nullable OlapHierarchy getDefaultTimeHierarchy() {
    return onConstrainedViolation();
  }

  @Override
  public List<OlapDimension> getAllDimensions() {
    return onConstrainedViolation();
  }

  @Override
  public OlapNonScalarEntity lookupHierarchy(final int ordinal) {
    return onConstrainedViolation();
  }

  @Override
  public OlapNonScalarEntity lookupUserDefinedMeasureByMdxIdentifier(final OlapNameContext nameContext, final OlapEntityIdentifier identifier) {
    // Unlike the listing methods that follow, lookups of a single user-defined measure, calculated
    // member or named set are allowed and resolved by the wrapped context.
    return decorated.lookupUserDefinedMeasureByMdxIdentifier(nameContext, identifier);
  }

  @Override
  public List<OlapUserMeasureMember> lookupUserDefinedMeasures(@Nullable final OlapMemberFilter filter) {
    return decorated.lookupUserDefinedMeasures(filter);
  }

  @Override
  public OlapNonScalarEntity lookupCalculatedMemberByMdxIdentifier(final OlapNameContext nameContext, final OlapEntityIdentifier identifier) {
    return decorated.lookupCalculatedMemberByMdxIdentifier(nameContext, identifier);
  }

  @Override
  public OlapNonScalarEntity lookupSetByMdxIdentifier(final OlapEntityIdentifier identifier) {
    return decorated.lookupSetByMdxIdentifier(identifier);
  }

  @Override
  public List<OlapMember> getAllCalculatedMembers() {
    return onConstrainedViolation();
  }

  @Override
  public OlapTupleSet<OlapTuple> getAxis(final int number) {
    return onConstrainedViolation();
  }

  @Override
  public void addVisualTotalsCluster(final OlapVisualTotalsCluster cluster) {
    // This is a void method, so the violation is raised by the call alone.
    onConstrainedViolation();
  }

  @Override
  public boolean isStatic() {
    // Staticness and tuple visibility are inherited unchanged from the wrapped context.
    return decorated.isStatic();
  }

  @Override
  public GFEvalTupleVisibility getEvalTupleVisibility() {
    return decorated.getEvalTupleVisibility();
  }
}
