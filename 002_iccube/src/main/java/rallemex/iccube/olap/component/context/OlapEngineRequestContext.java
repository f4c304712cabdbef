package rallemex.iccube.olap.component.context;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * One request of a session's user to the engine.
 */
public class OlapEngineRequestContext {
  //----------------------------------------------------------
  // Data members
  private static final OlapBabylonService BABYLON = new OlapBabylonService();

  private final OlapEngineSessionContext sessionContext;
  private final OlapRolePermissions rolePermissions;

  /**
   * The most items a list value of a tidy result keeps; null for no limit.
   */
  @Nullable
  private volatile Integer tidyMaxListCount;
  /**
   * Once set, this stays true for the rest of the request. Nothing clears it.
   */
  private volatile boolean tidyListTruncated;
  @Nullable
  private volatile Integer tidyMaxRowCount;
  /**
   * The flag is volatile so that a cancel() from another thread is seen by isCancelling().
   */
  private volatile boolean cancelling;
  /**
   * These cell properties apply until setupMdxRequestProperties replaces them.
   */
  private volatile List<OlapCellProperty> cellProperties = OlapIntrinsicCellProperties.DEFAULT_EX;

  //----------------------------------------------------------
  // Constructors
  public OlapEngineRequestContext(OlapEngineSessionContext sessionContext, OlapRolePermissions rolePermissions) {
    this.sessionContext = sessionContext;
    this.rolePermissions = rolePermissions;
  }

  //----------------------------------------------------------
  // Accessors
  public OlapEngineSessionContext getSessionContext() {
    return sessionContext;
  }

  public OlapEngineApplicationContext getApplicationContext() {
    return sessionContext.getApplicationContext();
  }

  public OlapPrincipal getUser() {
    return sessionContext.getUser();
  }

  @Nullable
  public OlapTenant getUserTenant() {
    return sessionContext.getUserTenant();
  }

  public OlapRolePermissions getRolePermissions() {
    return rolePermissions;
  }

  public OlapRoleApplicationPermissions getApplicationPermissions() {
    return rolePermissions.getApplicationPermissions();
  }

  public IOlapSchemasPermission getSchemasPermissions() {
    return rolePermissions.getSchemasPermissions();
  }

  public M_LocalCluster getCluster() {
    return getApplicationContext().getCluster();
  }

  public OlapEngineComponent getOlapEngineComponent() {
    return getApplicationContext().getOlapEngineComponent();
  }

  public OlapBabylonService getBabylonService() {
    return BABYLON;
  }

  public OlapProperties getOlapEngineProperties() {
    return getApplicationContext().getOlapEngineProperties();
  }

  @Nullable
  public Integer getTidyMaxListCount() {
    return tidyMaxListCount;
  }

  public void setTidyMaxListCount(@Nullable Integer tidyMaxListCount) {
    this.tidyMaxListCount = tidyMaxListCount;
  }

  /**
   * Sets up the MDX requests of this request: the tidy (flat table) results, the cell properties
   * asked for and the most rows, columns and cells of a result (null for the profile's).
   */
  public void setupMdxRequestProperties(boolean tidy, List<OlapCellProperty> cellProperties, boolean flat,
                                        @Nullable Integer tidyMaxRowCount, @Nullable Integer tidyMaxColumnCount,
                                        @Nullable Integer tidyMaxCellCount, @Nullable Locale locale) {
    // The list is copied, so later changes to the caller's list do not reach the request. A null
    // element throws.
    this.cellProperties = List.copyOf(cellProperties);
    // A null row count takes the profile's tidy row count. setTidyMaxRowCount may still replace it
    // afterwards.
    this.tidyMaxRowCount = tidyMaxRowCount != null ? tidyMaxRowCount : getMdxEvalProfile().getTidyRowCount();
  }

  public List<OlapCellProperty> getCellProperties() {
    return cellProperties;
  }

  /**
   * Logs a detail of the request (e.g. the MDX it runs on a schema).
   */
  public void onMdxDetailAdded(String kind, String schemaName, String detail) {
    // Every detail line carries the user's name and the schema.
    OlapLoggers.MDX_EVALUATION.info("[mdx] [" + getUser().getName() + "] " + kind + " [" + schemaName + "] " + detail);
  }

  /**
   * The most rows a tidy result keeps; null for no limit.
   */
  @Nullable
  public Integer getTidyMaxRowCount() {
    return tidyMaxRowCount;
  }

  public void setTidyMaxRowCount(@Nullable Integer tidyMaxRowCount) {
    this.tidyMaxRowCount = tidyMaxRowCount;
  }

  /**
   * Marks that a list value of the tidy result was cut to getTidyMaxListCount().
   */
  public void setTidyListTruncated() {
    tidyListTruncated = true;
  }

  public boolean isTidyListTruncated() {
    return tidyListTruncated;
  }

  /**
   * Asks the statements of this request to stop.
   */
  public void cancel() {
    // This only sets the flag. The statements stop when they next check it.
    cancelling = true;
  }

  public boolean isCancelling() {
    return cancelling;
  }

  /**
   * The MDX evaluation profile of the user's role, else the default one of the engine.
   */
  public OlapEngineMdxEvalProfile getMdxEvalProfile() {
    OlapEngineComponentConfiguration configuration = getApplicationContext().getEngineConfiguration();
    // The profile is looked up on every call, not cached, so a configuration change shows at once.
    OlapEngineMdxEvalProfile profile = configuration.getMdxEvalProfile(getUser().getRoleNameForMdxExecutionProfile());
    // A role without a profile of its own, or with a null role name, gets the engine's default
    // profile.
    return profile != null ? profile : configuration.getDefaultMdxEvalProfile();
  }

  //----------------------------------------------------------
  // Others Methods
  public OlapRuntimeContext asRuntimeContext() {
    return OlapRuntimeContext.create(this);
  }
}
