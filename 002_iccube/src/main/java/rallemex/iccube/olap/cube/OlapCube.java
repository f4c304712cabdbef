/*
 * Abstract base for an OLAP cube. It binds a name to a schema reference and holds the cube's
 * dimension list, seeded from every schema dimension at construction. It resolves MDX identifiers
 * against those dimensions and filters them by the caller's permissions. Fact-related answers (own
 * dimensions, measure groups, indexing dimensions) go to the fact cube manager that subclasses
 * supply, with fallbacks when that manager is null. Lookups that take permissions see only
 * authorized dimensions and hierarchies, but the measures dimension is kept even when not
 * authorized. A missing entity comes back as OlapNullEntity.INSTANCE or null, never as an
 * exception, except where the measures dimension is absent or a dimension has no ordinal.
 */
package rallemex.iccube.olap.cube;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubeFullControlPermissions;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubePermissions;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionMeta;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaReference;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapNameIdentifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

abstract public class OlapCube implements OlapNameIdentifiable {
  private final OlapSchemaReference schemaReference;
  private final String name;
  @Nullable
  private final String description;
  private final OlapRoleCubeFullControlPermissions fullControlPermissions;
  /**
   * Starts empty and is filled only through addDimension. Its order is the order used for
   * ordinals, position lookups and first-match name resolution.
   */
  private List<OlapDimension> dimensions = new ArrayList<>();
  /**
   * Set by addDimension when an OlapMeasuresDimension is added. It stays null until then, which
   * getMeasuresDimension and resetForSchema reject by throwing.
   */
  private OlapMeasuresDimension measuresDimension;

  protected OlapCube(OlapSchema schema, String name, @Nullable String description) {
    this(new OlapSchemaReference(schema), name, description);
  }

  protected OlapCube(OlapSchemaReference schemaReference, String name, @Nullable String description) {
    this.schemaReference = schemaReference;
    this.name = name;
    this.description = description;

    // A null, empty or whitespace-only name is rejected before anything else is built, so a cube
    // never exists without a usable name.
    if (this.name == null || this.name.trim().isEmpty()) {
      throw new CdRuntimeException("Missing cube name!");
    }

    // The permissions object receives this cube while its dimension list is still empty. The
    // schema's dimensions are added only afterwards.
    this.fullControlPermissions = new OlapRoleCubeFullControlPermissions(this);

    final OlapSchema schema = schemaReference.getSchema();

    // Each schema dimension goes through addDimension so that the measures dimension, if the
    // schema has one, is also recorded in measuresDimension.
    for (final OlapDimension dimension : schema.getDimensions()) {
      addDimension(dimension);
    }
  }

  public boolean isPerspective() {
    return false;
  }

  /**
   * Tries up to three scopes in order: request hierarchies, then session hierarchies, then no
   * extra hierarchies. The first non-null result wins. A scope list that is null or empty is
   * skipped. When every attempt fails, the result is OlapNullEntity.INSTANCE rather than null.
   */
  public static OlapNonScalarEntity lookupEntityByMdxIdentifier(
      OlapNameContext nameContext,
      IOlapDimensionsPermission permissions,
      @Nullable List<OlapHierarchy> requestHierarchies,
      @Nullable List<OlapHierarchy> sessionHierarchies,
      List<OlapDimension> myDimensions,
      List<OlapDimension> allDimensions,
      OlapEntityIdentifier id) {
    OlapNonScalarEntity entity = null;

    if (requestHierarchies != null && !requestHierarchies.isEmpty()) {
      entity = doLookupEntityByMdxIdentifier(
          nameContext, permissions, requestHierarchies, myDimensions, allDimensions, id
      );
    }

    if (entity == null && sessionHierarchies != null && !sessionHierarchies.isEmpty()) {
      entity = doLookupEntityByMdxIdentifier(
          nameContext, permissions, sessionHierarchies, myDimensions, allDimensions, id
      );
    }

    if (entity == null) {
      entity = doLookupEntityByMdxIdentifier(
          nameContext, permissions, null, myDimensions, allDimensions, id
      );
    }

    return entity != null ? entity : OlapNullEntity.INSTANCE;
  }

  /**
   * Returns null instead of the MDX null entity so that the caller can tell "not found here" apart
   * and move on to its next scope.
   */
  @Nullable
  private static OlapNonScalarEntity doLookupEntityByMdxIdentifier(
      OlapNameContext nameContext,
      IOlapDimensionsPermission permissions,
      @Nullable List<OlapHierarchy> extraHierarchies,
      List<OlapDimension> myDimensions,
      List<OlapDimension> allDimensions,
      OlapEntityIdentifier id) {
    final OlapEntityIdentifierPart dimensionId = id.getPart(0);

    // Pass 1: the first part names a dimension. The first match wins. It returns even if the
    // deeper lookup finds nothing (null then, so the caller's next pass runs), so passes 2 and 3
    // are not tried for that identifier.
    for (int idx = 0, dimensionsSize = allDimensions.size(); idx < dimensionsSize; idx++) {
      final OlapDimension dimension = allDimensions.get(idx);

      if (dimensionId.isIdentifying(nameContext, dimension)) {
        if (id.getPartCount() == 1) {
          return dimension;
        }

        final OlapEntityIdentifier next = id.subIdentifier(1);

        final OlapNonScalarEntity entity = dimension.lookupEntityByMdxIdentifier(nameContext, permissions, extraHierarchies, next);

        return entity.isMdxNull() ? null : entity;
      }
    }

    // Pass 2 runs only when no dimension name matched the first part. It hands the whole
    // identifier to each of the caller's own dimensions in allDimensions order and returns the
    // first non-null entity. An identifier that starts with a hierarchy or member name is resolved
    // here.
    for (int idx = 0, dimensionsSize = allDimensions.size(); idx < dimensionsSize; idx++) {
      final OlapDimension dimension = allDimensions.get(idx);

      if (myDimensions.contains(dimension)) {
        final OlapNonScalarEntity entity = dimension.lookupEntityByMdxIdentifier(
            nameContext, permissions, extraHierarchies, id
        );

        if (!entity.isMdxNull()) {
          return entity;
        }
      }
    }

    // Pass 3 repeats pass 2 on the dimensions that are not the caller's own, so own dimensions
    // always take precedence when a name exists in both.
    for (int idx = 0, dimensionsSize = allDimensions.size(); idx < dimensionsSize; idx++) {
      final OlapDimension dimension = allDimensions.get(idx);

      if (!myDimensions.contains(dimension)) {
        final OlapNonScalarEntity entity = dimension.lookupEntityByMdxIdentifier(
            nameContext, permissions, extraHierarchies, id
        );

        if (!entity.isMdxNull()) {
          return entity;
        }
      }
    }

    return null;
  }

  /**
   * Rebinds the shared schema reference first, so later getSchema calls see the new schema. The
   * index offsets are then forwarded to the measures dimension, which must already be present.
   */
  public void resetForSchema(OlapSchema schema, int nextDimensionIndexOffset, int nextHierarchyIndexOffset, int nextPartitionIndexOffset) {
    schemaReference.resetForSchema(schema);

    if (measuresDimension == null) {
      throw new RuntimeException("internal error: missing [Measures] dimension");
    }

    measuresDimension.resetForSchema(schema, nextDimensionIndexOffset, nextHierarchyIndexOffset);
  }

  public String getSchemaName() {
    return getSchema().getName();
  }

  public OlapSchema getSchema() {
    return schemaReference.getSchema();
  }

  public OlapSchemaReference getSchemaReference() {
    return schemaReference;
  }

  public OlapRoleCubePermissions getFullControlPermissions() {
    return fullControlPermissions;
  }

  abstract public boolean isFactless();

  abstract public List<IOlapBuilderBaseFactsDef> getCubeFacts();

  /**
   * With no fact manager, the check falls back to membership in this cube's dimension list, which
   * the constructor seeds with every schema dimension. With a fact manager, the manager decides.
   */
  public boolean isOwnDimension(OlapDimension dimension) {
    final OlapFactCubeManager fm = getNullableCubeFactManager();

    if (fm == null) {
      return dimensions.contains(dimension);
    }

    return fm.containsDimension(dimension);
  }

  /**
   * Unlike the one-argument form, a cube without a fact manager owns no dimension for any measure
   * group.
   */
  public boolean isOwnDimension(OlapDimension dimension, String measureGroupName) {
    final OlapFactCubeManager fm = getNullableCubeFactManager();

    if (fm == null) {
      return false;
    }

    return fm.containsDimension(dimension, measureGroupName);
  }

  /**
   * Appends without a duplicate check. A later measures dimension replaces the one recorded
   * before.
   */
  protected void addDimension(OlapDimension dimension) {
    dimensions.add(dimension);

    if (dimension instanceof OlapMeasuresDimension) {
      measuresDimension = (OlapMeasuresDimension) dimension;
    }
  }

  @Override
  public String getName(OlapNameContext nameContext) {
    return name;
  }

  public String getNameX() {
    return getName(OlapNameContext.DEFAULT_VALUES);
  }

  @Override
  public String getUniqueName(OlapNameContext nameContext) {
    // For example, a cube named Sales gets the unique name [Sales], with any characters that need
    // it escaped by CdMdxUtils.
    return "[" + CdMdxUtils.escape(getName(nameContext)) + "]";
  }

  public String getDescription() {
    // A null description is reported as an empty string, so callers never receive null.
    return description == null ? "" : description;
  }

  @Override
  public String getCaption(Locale locale, OlapNameContext nameContext) {
    // The localized caption is preferred. A null or blank caption falls back to the raw cube name,
    // so a caption is always the name at worst.
    final OlapSchema schema = schemaReference.getSchema();
    final OlapSchemaLocalization localization = schema.getLocalization();

    String caption = localization.getCubeCaption(locale, this);

    if (CdStringUtils.isNullOrBlank(caption)) {
      caption = getName(nameContext);
    }

    return caption;
  }

  abstract public OlapCube getUnderlying();

  abstract public OlapRegularCube getRegularCube();

  abstract public OlapRegularCube getNonEmptyCube();

  @Nullable
  abstract public OlapSubSelectTupleFilter getSubSelectTupleFilter();

  abstract public OlapCubeCalculatedMemberManager getCalcMemberManager();

  abstract public List<OlapMember> getCalcMembers();

  public List<OlapDimension> getDimensions() {
    // Returns the field itself, not a copy, so a change to the returned list changes the cube's
    // dimensions.
    return dimensions;
  }

  public List<OlapDimension> getDimensions(IOlapDimensionsPermission permissions) {
    final List<OlapDimension> authorized = new ArrayList<>();

    for (final OlapDimension dimension : getDimensions()) {
      // The measures dimension bypasses the permission check and is always part of the authorized
      // list.
      if (dimension.isMeasures() || permissions.isDimensionAuthorized(dimension)) {
        authorized.add(dimension);
      }
    }

    return authorized;
  }

  /**
   * The measures dimension is appended after the filtered dimensions, so it always comes last. It
   * is read from the field directly rather than through getMeasuresDimension.
   */
  public List<OlapDimension> getOwnDimensions(IOlapDimensionsPermission permissions) {
    final List<OlapDimension> dimensions = getOwnDimensionsWithoutMeasures(permissions);

    dimensions.add(measuresDimension);

    return dimensions;
  }

  public List<OlapDimension> getOwnDimensionsWithoutMeasures(IOlapDimensionsPermission permissions, String measureGroupName) {
    final List<OlapDimension> authorized = new ArrayList<>();

    for (final OlapDimension dimension : getDimensions()) {
      if (!dimension.isMeasures()) {
        if (permissions.isDimensionAuthorized(dimension)) {
          // A dimension is kept when it is not fact-indexing, when it is always visible for
          // reporting, or when the fact manager ties it to the named measure group. Without a fact
          // manager, only the first two conditions can keep it.
          if (!dimension.isFactIndexing() || dimension.isAlwaysVisibleReporting() || isOwnDimension(dimension, measureGroupName)) {
            authorized.add(dimension);
          }
        }
      }
    }

    return authorized;
  }

  public List<OlapDimensionMeta> getDimensionsMeta(Locale locale, IOlapCubePermission cPerms, IOlapDimensionsPermission dPerms) {
    final List<OlapDimensionMeta> meta = new ArrayList<>();

    // Builds one meta entry per authorized non-measure dimension. The entry pairs the dimension
    // with the names and captions of the measure groups it belongs to. Both lists are empty when
    // the cube has no fact manager.
    for (final OlapDimension dimension : getDimensions()) {
      if (!dimension.isMeasures()) {
        if (dPerms.isDimensionAuthorized(dimension)) {
          final List<String> measureGroupNames = getDimensionMeasureGroupNames(cPerms, dimension);
          final List<String> measureGroupCaptions = getDimensionMeasureGroupCaptions(locale, cPerms, dimension);
          meta.add(new OlapDimensionMeta(dimension, measureGroupNames, measureGroupCaptions));
        }
      }
    }

    return meta;
  }

  private List<String> getDimensionMeasureGroupNames(IOlapCubePermission cPerms, OlapDimension dimension) {
    final OlapFactCubeManager fm = getNullableCubeFactManager();

    if (fm != null) {
      return fm.getMeasureGroupNames(cPerms, dimension);
    }

    return Collections.emptyList();
  }

  private List<String> getDimensionMeasureGroupCaptions(Locale locale, IOlapCubePermission cPerms, OlapDimension dimension) {
    final OlapFactCubeManager fm = getNullableCubeFactManager();

    if (fm != null) {
      return fm.getMeasureGroupCaptions(locale, cPerms, dimension);
    }

    return Collections.emptyList();
  }

  public List<OlapDimension> getOwnDimensionsWithoutMeasures(IOlapDimensionsPermission permissions) {
    final List<OlapDimension> authorized = new ArrayList<>();

    for (final OlapDimension dimension : getDimensions()) {
      if (!dimension.isMeasures()) {
        if (permissions.isDimensionAuthorized(dimension)) {
          // Same filter as the measure-group overload, but ownership is tested against the whole
          // cube, so it also uses the list-membership fallback when no fact manager exists.
          if (!dimension.isFactIndexing() || dimension.isAlwaysVisibleReporting() || isOwnDimension(dimension)) {
            authorized.add(dimension);
          }
        }
      }
    }

    return authorized;
  }

  @Nullable
  public OlapHierarchy getDefaultTimeHierarchy(IOlapDimensionsPermission permissions) {
    // Only authorized dimensions are scanned, and the first default time dimension found decides
    // the result. Null means no authorized dimension is flagged as the default time dimension.
    final List<OlapDimension> allDimensions = getDimensions(permissions);

    for (OlapDimension dimension : allDimensions) {
      if (dimension.isDefaultTimeDimension()) {
        return dimension.getDefaultTimeHierarchy(permissions);
      }
    }

    return null;
  }

  public OlapMeasuresDimension getMeasuresDimension() {
    // Throws instead of returning null, so any caller that goes through this getter may assume the
    // measures dimension exists.
    if (measuresDimension == null) {
      throw new CdProgrammingException("Dimension [Measures] not found in cube [" + ONames.name4Log(this) + "]");
    }

    return measuresDimension;
  }

  public int getHierarchyCount(IOlapDimensionsPermission permissions) {
    int count = 0;
    final List<OlapDimension> allDimensions = getDimensions(permissions);

    // Sums each authorized dimension's hierarchy count under the same permissions. The measures
    // dimension is included because getDimensions(permissions) always keeps it.
    for (int idx = 0; idx < allDimensions.size(); idx++) {
      final OlapDimension dimension = allDimensions.get(idx);

      count += dimension.getHierarchyCount(permissions);
    }

    return count;
  }

  /**
   * Compares by identity over the unfiltered list, so the ordinal counts dimensions the caller may
   * not be allowed to see. An equal but distinct instance is not found and makes the method throw.
   */
  public int getDimensionOrdinal(OlapDimension dimension) {
    final List<OlapDimension> allDimensions = getDimensions();

    for (int idx = 0; idx < allDimensions.size(); idx++) {
      if (allDimensions.get(idx) == dimension) {
        return idx;
      }
    }

    throw new CdProgrammingException(
        "Dimension [" + dimension + "] no found in cube [" + ONames.name4Log(this) + "]");
  }

  abstract public OlapFactMeasureGroupBaseManager getFactManager(String measureGroupUniqueName);

  abstract public OlapFactCubeManager getCubeFactManager();

  @Nullable
  abstract public OlapFactCubeManager getNullableCubeFactManager();

  public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext,
                                                         IOlapDimensionsPermission permissions,
                                                         @Nullable List<OlapHierarchy> requestHierarchies,
                                                         @Nullable List<OlapHierarchy> sessionHierarchies,
                                                         OlapEntityIdentifier id) {
    // An empty identifier cannot name anything and is answered with the null entity before any
    // dimension list is built.
    if (id.getPartCount() == 0) {
      return OlapNullEntity.INSTANCE;
    }

    // "Own" dimensions include the measures dimension, while "all" holds every authorized
    // dimension. The static lookup uses the split to try own dimensions before the rest.
    final List<OlapDimension> myDimensions = getOwnDimensions(permissions);
    final List<OlapDimension> allDimensions = getDimensions(permissions);

    return lookupEntityByMdxIdentifier(nameContext, permissions, requestHierarchies, sessionHierarchies, myDimensions, allDimensions, id);
  }

  public boolean isDimensionOrHierarchyPrefix(IOlapDimensionsPermission permissions, OlapNameContext nameContext, OlapEntityIdentifier id) {
    if (id.getPartCount() == 0) {
      return false;
    }

    final OlapEntityIdentifierPart firstPart = id.getPart(0);
    final List<OlapDimension> dimensions = getDimensions(permissions);
    final int dimensionsSize = dimensions.size();

    // Every dimension name is tried before any hierarchy name. A first part that matches either
    // one makes the identifier a prefix, and only authorized hierarchies are considered.
    for (int idx = 0; idx < dimensionsSize; idx++) {
      final OlapDimension dimension = dimensions.get(idx);

      if (firstPart.isIdentifying(nameContext, dimension)) {
        return true;
      }
    }

    for (int idx = 0; idx < dimensionsSize; idx++) {
      final OlapDimension dimension = dimensions.get(idx);
      final List<OlapHierarchy> allHierarchies = dimension.getHierarchies(permissions);

      for (final OlapHierarchy hierarchy : allHierarchies) {
        if (firstPart.isIdentifying(nameContext, hierarchy)) {
          return true;
        }
      }
    }

    return false;
  }

  @Nullable
  public String isMissingDimension(IOlapDimensionsPermission permissions, OlapNameContext nameContext, OlapEntityIdentifier id) {
    // Returns null when the identifier is empty or its first part names an authorized dimension.
    // Otherwise it returns the first part alone as an MDX string, which is the name of the missing
    // dimension.
    if (id.getPartCount() <= 0) {
      return null;
    }

    final OlapEntityIdentifierPart part0 = id.getPart(0);

    for (final OlapDimension d : getDimensions(permissions)) {
      if (part0.isIdentifying(nameContext, d)) {
        return null;
      }
    }

    return id.subIdentifier(0, 1).asMdxString();
  }

  @Nullable
  public String isMissingHierarchy(IOlapDimensionsPermission permissions, OlapNameContext nameContext, OlapEntityIdentifier id) {
    // Needs at least two parts. If the first part names a dimension and either the second part
    // names one of its hierarchies or the identifier has exactly two parts, nothing is reported
    // missing. Otherwise the first two parts come back. For example, [Time].[Foo].[X], where Foo
    // is not a Time hierarchy, yields the MDX string for [Time].[Foo].
    if (id.getPartCount() <= 1) {
      return null;
    }

    OlapDimension dimension = null;
    final OlapEntityIdentifierPart part0 = id.getPart(0);

    for (final OlapDimension d : getDimensions(permissions)) {
      if (part0.isIdentifying(nameContext, d)) {
        dimension = d;
        break;
      }
    }

    if (dimension != null) {
      final OlapEntityIdentifierPart part1 = id.getPart(1);

      for (final OlapHierarchy h : dimension.getHierarchies(permissions)) {
        if (part1.isIdentifying(nameContext, h)) {
          return null;
        }
      }

      // A two-part identifier whose second part is not a hierarchy is not reported here, because
      // that part may still name something else inside the dimension.
      if (id.getPartCount() == 2) {
        return null;
      }
    }

    // This is also reached when the first part matches no dimension, so the two-part prefix is
    // returned even though the dimension itself is unknown.
    return id.subIdentifier(0, 2).asMdxString();
  }

  @Nullable
  public String isMissingLevel(IOlapDimensionsPermission permissions, OlapNameContext nameContext, OlapEntityIdentifier id) {
    // Applies the hierarchy check one level deeper. Permissions are narrowed from dimension to
    // hierarchy before levels are listed, so only authorized levels can satisfy the third part.
    if (id.getPartCount() <= 2) {
      return null;
    }

    OlapDimension dimension = null;
    final OlapEntityIdentifierPart part0 = id.getPart(0);

    for (final OlapDimension d : getDimensions(permissions)) {
      if (part0.isIdentifying(nameContext, d)) {
        dimension = d;
        break;
      }
    }

    if (dimension != null) {
      OlapHierarchy hierarchy = null;
      final OlapEntityIdentifierPart part1 = id.getPart(1);
      final IOlapDimensionPermission dimPermissions = permissions.getDimensionPermissions(dimension);

      for (final OlapHierarchy h : dimension.getHierarchies(dimPermissions)) {
        if (part1.isIdentifying(nameContext, h)) {
          hierarchy = h;
          break;
        }
      }

      if (hierarchy != null) {
        final OlapEntityIdentifierPart part2 = id.getPart(2);
        final IOlapHierarchyPermission hierarchyPermissions = dimPermissions.getHierarchyPermission(hierarchy);

        for (final OlapLevel l : hierarchy.getLevels(hierarchyPermissions)) {
          if (part2.isIdentifying(nameContext, l)) {
            return null;
          }
        }

        // A three-part identifier whose third part is not a level may name a member instead, so it
        // is not reported.
        if (id.getPartCount() == 3) {
          return null;
        }
      }
    }

    // Reached when the dimension or the hierarchy is not found, or when a longer identifier's
    // third part is not a level. The first three parts are then returned as an MDX string.
    return id.subIdentifier(0, 3).asMdxString();
  }

  @Nullable
  public OlapMeasureMember lookupMeasureByName(OlapNameContext nameContext, String name) {
    // Uses the unfiltered measure lookup, so no permission applies. It throws rather than
    // returning null if the cube has no measures dimension.
    return getMeasuresDimension().unfilteredLookupMeasureByName(nameContext, name);
  }

  @Nullable
  public OlapDimension lookupDimensionByName(OlapNameContext nameContext, String name) {
    final List<OlapDimension> allDimensions = getDimensions();

    for (int idx = 0; idx < allDimensions.size(); idx++) {
      final OlapDimension dimension = allDimensions.get(idx);

      // Names are compared case-insensitively over the unfiltered dimension list, and the first
      // dimension in list order wins.
      if (OlapCaseInsensitiveName.equals(dimension.getName(nameContext), name)) {
        return dimension;
      }
    }

    return null;
  }

  /**
   * Position 0 selects the measures hierarchy. Positions from 1 up count the authorized
   * hierarchies of non-measure dimensions in dimension order. For example, with dimensions
   * [Measures, Time with two hierarchies, Product], position 3 passes Time's hierarchies at pos 1
   * and 2 and returns Product's first hierarchy. A negative position, or one past the last
   * hierarchy, returns the null entity.
   */
  public OlapNonScalarEntity lookupHierarchyByPosition(IOlapDimensionsPermission permissions, int position) {
    int pos = 1;

    final List<OlapDimension> allDimensions = getDimensions(permissions);

    for (int idx = 0; idx < allDimensions.size(); idx++) {
      final OlapDimension dimension = allDimensions.get(idx);

      if (position == 0) {
        if (dimension.isMeasures()) {
          return dimension.getMeasureHierarchy();
        }
      } else {
        if (!dimension.isMeasures()) {
          final List<OlapHierarchy> allHierarchies = dimension.getHierarchies(permissions);

          for (OlapHierarchy hierarchy : allHierarchies) {
            if (pos == position) {
              return hierarchy;
            }

            pos++;
          }
        }
      }
    }

    return OlapNullEntity.INSTANCE;
  }

  @Nullable
  public OlapHierarchy lookupHierarchyByTupleDimensionalityIndex(IOlapDimensionsPermission permissions, int index) {
    // Authorization is checked by hand while iterating the unfiltered lists. The first authorized
    // hierarchy whose tuple dimensionality index equals the argument is returned, or null if none
    // does.
    for (final OlapDimension dimension : getDimensions()) {
      if (permissions.isDimensionAuthorized(dimension)) {
        final IOlapDimensionPermission dimensionPermissions = permissions.getDimensionPermissions(dimension);

        for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
          if (!dimensionPermissions.isHierarchyAuthorized(hierarchy)) {
            continue;
          }

          if (hierarchy.getTupleDimensionalityIndex() == index) {
            return hierarchy;
          }
        }
      }
    }

    return null;
  }

  public List<OlapMeasureMember> getMeasuresMembers(IOlapSchemaPermission permissions, String measureGroupName) {
    final IOlapCubePermission cubePermissions = permissions.getCubePermissions(this);

    // An unauthorized measure group yields an empty immutable list before any measures are read.
    if (!cubePermissions.isMeasureGroupAuthorized(measureGroupName)) {
      return Collections.emptyList();
    }

    final List<OlapMeasureMember> measures = new ArrayList<>();
    final IOlapDimensionsPermission dimPermissions = permissions.getDimensionsPermissions(this);
    // Measures are first narrowed by the member filter from the caller's dimension permissions,
    // then kept only if their group name matches the argument case-insensitively.
    final List<OlapMeasureMember> authorizedMeasures = getMeasuresDimension().getMeasureMembers(dimPermissions.getMemberFilter());

    for (final OlapMeasureMember authorizedMeasure : authorizedMeasures) {
      if (OlapCaseInsensitiveName.equals(measureGroupName, authorizedMeasure.getMeasureGroupName())) {
        measures.add(authorizedMeasure);
      }
    }

    return measures;
  }

  public List<OlapMeasureMember> getMeasuresMembers(String measureGroupName) {
    final List<OlapMeasureMember> measures = new ArrayList<>();

    // Passing a null filter lists every measure, so this overload ignores permissions entirely.
    for (final OlapMeasureMember measure : getMeasuresDimension().getMeasureMembers(null)) {
      if (OlapCaseInsensitiveName.equals(measureGroupName, measure.getMeasureGroupName())) {
        measures.add(measure);
      }
    }

    return measures;
  }

  public Set<String> getMeasureGroupNames(@Nullable IOlapCubePermission perms) {
    // The set removes repeated group names, since many measures share one group. A null perms
    // means every group is included.
    final Set<String> measureGroupNames = new HashSet<>();
    final List<OlapMeasureMember> measures = getMeasuresDimension().getMeasureMembers(null);

    for (OlapMeasureMember measure : measures) {
      final String group = measure.getMeasureGroupName();

      if (perms != null && !perms.isMeasureGroupAuthorized(group)) {
        continue;
      }

      measureGroupNames.add(measure.getMeasureGroupName());
    }

    return measureGroupNames;
  }

  public List<OlapDimension> getIndexingDimensions() {
    final OlapCube underlying = getUnderlying();

    // When the underlying cube is factless, every schema dimension counts as an indexing
    // dimension. Otherwise the fact manager's list is used.
    if (underlying.isFactless()) {
      return getSchema().getDimensions();
    }

    final OlapFactCubeManager factManager = getCubeFactManager();

    return factManager.getIndexingDimensions();
  }

  @Nullable
  public Collection<OlapDimension> getIndexingDimensions(String measureName) {
    // Goes straight to getCubeFactManager without the factless check that the no-argument overload
    // makes.
    final OlapFactCubeManager factManager = getCubeFactManager();

    return factManager.getIndexingDimensions(measureName);
  }

  @Override
  public String toString() {
    return ONames.name4Log(this);
  }

  @Nullable
  public OlapPerspective getPerspective() {
    return null;
  }

  public Date getLastDataUpdatedTime() {
    // Returns the current time on each call, not a stored timestamp.
    return new Date();
  }

  public boolean hasPerspective() {
    final OlapSchema schema = schemaReference.getSchema();

    // A schema-wide default perspective counts as well, so this can be true even when
    // getPerspective returns null.
    return schema.getDefaultPerspective() != null || getPerspective() != null;
  }

  public OlapCube getClusterCube() {
    // Follows getUnderlying until a cube returns itself, and that cube is the result. A cube that
    // is its own underlying cube returns at once.
    final OlapCube cube = getUnderlying();

    if (cube == this) {
      return cube;
    }

    return cube.getClusterCube();
  }

  public List<OlapUserMeasureMember> getUserMeasures(@Nullable OlapMemberFilter filter) {
    // Delegates to the calculated-member manager. A null filter is passed through unchanged.
    final OlapCubeCalculatedMemberManager manager = getCalcMemberManager();

    return manager.lookupUserMeasures(filter);
  }
}
