/*
 * Abstract base for the authenticated identity of a session, carrying a name, a locale, an
 * optional tenant, a per-instance CSRF token and free-form custom properties. Subclasses supply
 * the role names and descriptions. The administrator and anonymous checks, and the role names for
 * MDX profiles and docs, all derive from getRoleName. Authentication details are attached after
 * construction through chainable setters: auth info as a map, and HTTP headers or parameters as
 * alternating key/value strings.
 */
package rallemex.iccube.pub.principal;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.pub.utils.ic3CSRFUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public abstract class OlapPrincipal implements Serializable {

  public static final String SESSION_CONTEXT_KEY = "icCube.principal";
  private static final long serialVersionUID = -8396399774689195923L;

  /**
   * Generated once in the constructor, so each principal instance carries its own token for its
   * whole lifetime.
   */
  private final String csrfToken;
  private final String name;
  private final @Nullable Locale locale;
  /**
   * ConcurrentHashMap rejects null keys and values, so setCustomProperty with a null name or value
   * throws NullPointerException.
   */
  private final Map<String, Serializable> properties = new ConcurrentHashMap<>();

  private @Nullable OlapTenant tenant;
  private String authType; /* the type of authentication that resulted in this principal existing */
  private @Nullable Map<String, String> authInfo;
  private @Nullable Map<String, String> authHeaders; /* the HTTP headers if any */
  private @Nullable Map<String, String> authParams; /* the HTTP parameters if any */

  protected OlapPrincipal(String name, @Nullable Locale locale) {
    this(null, name, locale);
  }

  protected OlapPrincipal(@Nullable OlapTenant tenant, String name, @Nullable Locale locale) {
    this.csrfToken = ic3CSRFUtils.generate();
    this.tenant = tenant;
    this.name = name;
    this.locale = locale;
  }

  /**
   * Exact, case-sensitive match on the subclass role name; a null role name yields false.
   */
  public boolean isAdministrator() {
    return "administrator".equals(getRoleName());
  }

  public boolean isAnonymous() {
    return "anonymous".equals(getRoleName());
  }

  public boolean isInternal() {
    return false;
  }

  public boolean isOnTheFly() {
    return false;
  }

  public String getCSRFToken() {
    return csrfToken;
  }

  /** Returns true if the user is authorized to public assets only. */
  public boolean isPublicAsset() {
    return false;
  }

  @Nullable
  public Serializable setCustomProperty(String name, Serializable value) {
    // Returns the value previously stored under the name, or null if there was none.
    return properties.put(name, value);
  }

  @Nullable
  public Serializable getCustomProperty(String name) {
    return properties.get(name);
  }

  @Nullable
  public OlapTenant getTenant() {
    return tenant;
  }

  public void resetTenant(@Nullable OlapTenant tenant) {
    this.tenant = tenant;
  }

  @Nullable
  public String getTenantName() {
    return tenant != null ? tenant.getName() : null;
  }

  public String getName() {
    return name;
  }

  /** Returns the full name of the principal. */
  public String getFullName() {
    return name;
  }

  @Nullable
  public Locale getLocale() {
    return locale;
  }

  /**
   * Returns an empty string while setAuthType has never been called and the field is still null.
   */
  public String getAuthType() {
    return authType != null ? authType : "";
  }

  public void setAuthType(String authType) {
    this.authType = authType != null ? authType : "";
  }

  public abstract String getTemplateRoleName();

  public abstract String getRoleName();

  public String getRoleNameForMdxExecutionProfile() {
    return getRoleName();
  }

  public String getRoleNameForDocs() {
    return getRoleName();
  }

  @Nullable
  public abstract String getRoleDescription();

  @Nullable
  public abstract IOlapOnTheFlyRoleDescription<?> getOnTheFlyRoleDescription();

  /**
   * Keeps the given map itself rather than a copy, so later changes to it show through getAuthInfo
   * and through the header fallback.
   */
  public OlapPrincipal setAuthInfo(Map<String, String> authInfo) {
    this.authInfo = authInfo;
    return this;
  }

  @Nullable
  public Map<String, String> getAuthInfo() {
    return authInfo;
  }

  /**
   * Takes alternating key/value strings, and an odd count throws. Pairs whose key fails
   * CdStringUtils.isNotNullAndNotBlank are dropped, and a repeated key keeps its last value, so
   * ("A","1","A","3") gives {A=3}. A fresh map replaces any earlier headers, but if no pair
   * survives, the earlier headers are left untouched.
   */
  public OlapPrincipal setAuthHttpHeaders(String... authHeaders) {
    if (authHeaders == null || authHeaders.length == 0) {
      return this;
    }
    if (authHeaders.length % 2 != 0) {
      throw new RuntimeException(
          "internal error : unexpected header count " + authHeaders.length);
    }
    HashMap<String, String> map = new HashMap<>();
    for (int i = 0; i < authHeaders.length; i += 2) {
      String key = authHeaders[i];
      String value = authHeaders[i + 1];
      if (CdStringUtils.isNotNullAndNotBlank(key)) {
        map.put(key, value);
      }
    }
    if (map.isEmpty()) {
      return this;
    }
    this.authHeaders = map;
    return this;
  }

  @Nullable
  public Map<String, String> getAuthHttpHeaders() {
    // When no headers were ever stored, the auth info map is returned in their place.
    if (authHeaders != null) {
      return authHeaders;
    } else {
      return authInfo;
    }
  }

  /**
   * Uses the same pairing rules as setAuthHttpHeaders. Unlike headers, getAuthHttpParams has no
   * fallback and returns null until a non-empty set has been stored.
   */
  public OlapPrincipal setAuthHttpParams(String... authParams) {
    if (authParams == null || authParams.length == 0) {
      return this;
    }
    if (authParams.length % 2 != 0) {
      throw new RuntimeException(
          "internal error : unexpected parameter count " + authParams.length);
    }
    HashMap<String, String> map = new HashMap<>();
    for (int i = 0; i < authParams.length; i += 2) {
      String key = authParams[i];
      String value = authParams[i + 1];
      if (CdStringUtils.isNotNullAndNotBlank(key)) {
        map.put(key, value);
      }
    }
    if (map.isEmpty()) {
      return this;
    }
    this.authParams = map;
    return this;
  }

  @Nullable
  public Map<String, String> getAuthHttpParams() {
    return authParams;
  }

  public String logInfo() {
    // identityHashCode tells apart, in log lines, distinct principal objects that share the same
    // name and role.
    return "[" + name + "][" + getRoleName() + "][" + System.identityHashCode(this) + "]";
  }

  @Override
  public String toString() {
    return name + "/" + getRoleName();
  }
}
