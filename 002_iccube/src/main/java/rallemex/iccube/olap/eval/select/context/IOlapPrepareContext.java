/*
 * Declares what MDX preparation asks of its surrounding context: usage flags, permissions and
 * filters, current-member and entity lookups, named-set scoping, function lookups, a constrained
 * mode, and a table of prepared references keyed by instruction. It extends both the
 * evaluation-exception and the cancelling context, so any implementation can also be passed where
 * either of those is expected.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import org.jetbrains.annotations.Nullable;

public interface IOlapPrepareContext extends IOlapEvaluationExceptionContext, IOlapCancellingContext {
  String getUsage();

  boolean isForAuthExpression();

  boolean isForSubSelectExpression();

  boolean isForCellPropertyExpression();

  int getInternalTupleListCount();

  int getInternalTupleListCountCJ();

  OlapInstrExecListener getInstrExecListener();

  IOlapDimensionsPermission getDimensionsPermissions();

  @Nullable OlapMemberFilter getMemberFilter();

  @Nullable OlapTupleFilter getMemberTupleFilter();

  @Nullable OlapMember getNullableCurrentMember(OlapHierarchy hierarchy);

  OlapTupleDimensionalityCache getTupleDimensionalityCache();

  OlapProperties getRequestProperties();

  void assertEntityUsage(OlapEntityIdentifier entityId, OlapNonScalarEntity nonScalarEntity);

  OlapNameContext getNameContext();

  String getUnderlyingCubeName(OlapNameContext nameContext);

  @Nullable OlapEntity lookupCurrent(String identifier);

  /**
   * markAsNamedSet returns a possibly null token of the same type that resetAsNamedSetToMark
   * accepts. A caller can take a mark, push named sets with pushAsNamedSet, and later hand the
   * same token back to return to that point, while lookupAsNamedSet resolves identifiers in
   * between.
   */
  @Nullable Object markAsNamedSet();

  void pushAsNamedSet(OlapAsNamedSetPreparedInstr instr);

  void resetAsNamedSetToMark(@Nullable Object mark);

  OlapNonScalarEntity lookupAsNamedSet(String identifier);

  OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext, int tupleItemNum, OlapEntityIdentifier entityId);

  boolean isDimensionOrHierarchyPrefix(OlapEntityIdentifier entityId);

  /**
   * The three isMissing lookups answer with a nullable String rather than a boolean, so callers
   * have to test the result for null.
   */
  @Nullable String isMissingDimension(OlapEntityIdentifier entityId);

  @Nullable String isMissingHierarchy(OlapEntityIdentifier entityId);

  @Nullable String isMissingLevel(OlapEntityIdentifier entityId);

  @Nullable OlapIntrinsicMemberProperty getIntrinsicProperty(String propertyName);

  OlapMemberPropertyEvalContext getMemberPropertyEvalContext();

  @Nullable OlapDeclaredFunction lookupDeclaredFunction(String name);

  @Nullable OlapFunction lookupRegularFunction(String name);

  boolean isAcceptingFunctionCall(OlapFunction function);

  /**
   * isConstrained and onConstrainedViolation work as a pair. OlapConstrainedEvaluationContext
   * overrides them to return true and to throw. Because onConstrainedViolation is generic in its
   * return type, a blocked method of any return type can simply return its result.
   */
  boolean isConstrained();

  <T> T onConstrainedViolation();

  /**
   * clearReferences, getReference and setReference share one table, keyed by OlapInstr and
   * yielding OlapPreparedInstrRef.
   */
  void clearReferences();

  OlapPreparedInstrRef getReference(OlapInstr olapInstr);

  OlapPreparedInstrRef setReference(OlapInstr olapInstr);
}
