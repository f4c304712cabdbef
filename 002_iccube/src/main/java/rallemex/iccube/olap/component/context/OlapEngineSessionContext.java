/*
 * Ties a signed-in principal to the engine application context for the length of a session. The
 * tenant is read from the principal on each call and may be null. Each request for a cluster
 * reference wraps this session in a new reference object.
 */
package rallemex.iccube.olap.component.context;

import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;

import org.jetbrains.annotations.Nullable;

/**
 * The session of a signed-in user within the engine application.
 */
public class OlapEngineSessionContext {
  //----------------------------------------------------------
  // Data members
  private final OlapEngineApplicationContext applicationContext;
  private final OlapPrincipal user;

  //----------------------------------------------------------
  // Constructors
  public OlapEngineSessionContext(OlapEngineApplicationContext applicationContext, OlapPrincipal user) {
    this.applicationContext = applicationContext;
    this.user = user;
  }

  //----------------------------------------------------------
  // Accessors
  public OlapEngineApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public OlapPrincipal getUser() {
    return user;
  }

  @Nullable
  public OlapTenant getUserTenant() {
    return user.getTenant();
  }

  public S_MdxSessionContextRef getClusterContextRef() {
    return new S_MdxSessionContextRef(this);
  }
}
