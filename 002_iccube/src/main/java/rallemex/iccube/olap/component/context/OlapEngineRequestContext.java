package rallemex.iccube.olap.component.context;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;

import org.jetbrains.annotations.Nullable;

/**
 * One request of a session's user to the engine.
 */
public class OlapEngineRequestContext {
  //----------------------------------------------------------
  // Data members
  private final OlapEngineSessionContext sessionContext;
  private final OlapRolePermissions rolePermissions;

  /**
   * The most items a list value of a tidy result keeps; null for no limit.
   */
  @Nullable
  private volatile Integer tidyMaxListCount;
  private volatile boolean tidyListTruncated;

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

  public OlapEngineComponent getOlapEngineComponent() {
    return getApplicationContext().getOlapEngineComponent();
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
   * Marks that a list value of the tidy result was cut to getTidyMaxListCount().
   */
  public void setTidyListTruncated() {
    tidyListTruncated = true;
  }

  public boolean isTidyListTruncated() {
    return tidyListTruncated;
  }

  //----------------------------------------------------------
  // Others Methods
  public OlapRuntimeContext asRuntimeContext() {
    return OlapRuntimeContext.create(this);
  }
}
