/*
 * Builds one context that bundles the resolved directories, a data file system, the help install
 * directory and the engine application context. It can be built from an application, session or
 * request context, from a runtime with directories, or from a ready file system alone. The main
 * constructor resolves the root directories and narrows them to a tenant when one is given. It
 * then builds the data file system from the narrowed set, so files resolve inside that tenant's
 * scope. The file-system-only form leaves every other field null.
 */
package rallemex.iccube.olap.component.context;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.iccube.directories.OlapEngineDirectoriesResolved;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.pub.context.IOlapEngineApplicationContext;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Used to wrap runtime information. This allow to create runtime objects independently
 * of the execution context (engine server running, standalone scripting, ...).
 *
 */
@SuppressWarnings("unused")
public class OlapRuntimeContext {
  //----------------------------------------------------------
  // Data members
  private final IOlapEngineApplicationContext appContext;
  private final OlapDirectoriesResolved directories;
  private final OlapFileSystem rootFileSystem;
  private final File helpInstallDirectory;

  //----------------------------------------------------------
  // Constructors
  private OlapRuntimeContext(IOlapEngineApplicationContext appContext, OlapRuntime runtime,
                             @Nullable File fileSystemRoot, OlapDirectories directories,
                             @Nullable OlapTenant tenant) {
    this.appContext = appContext;

    // Root directories are resolved first because tenant narrowing derives from them; a
    // not-super-admin failure here is treated as an inconsistent setup and rethrown unchecked.
    OlapDirectoriesResolved rootDirectories = OlapDirectoriesResolved.create(directories);
    if (tenant != null) {
      try {
        this.directories = rootDirectories.create(tenant);
      }
      catch (OlapDirectoriesResolvedNotSuperAdminException ex) {
        // Should not occur
        throw new RuntimeException("internal error: inconsistent directories setup", ex);
      }
    }
    else {
      this.directories = rootDirectories;
    }
    this.helpInstallDirectory = runtime.getInstallHelpDirectory();
    // Must run after this.directories is assigned, since the file system is created from the
    // tenant-narrowed directories rather than the root ones.
    this.rootFileSystem = OlapFileSystem.createDataFileSystem(runtime, fileSystemRoot, this.directories);
  }

  /**
   * Used only through create__(OlapFileSystem); getTenant then returns null,
   * getUserDefinedProperty returns null, and getVfs, getEngineDirectoriesResolved and
   * getInstallHelpDirectory have no directories or help directory to give.
   */
  private OlapRuntimeContext(OlapFileSystem rootFileSystem) {
    this.appContext = null;
    this.directories = null;
    this.helpInstallDirectory = null;
    this.rootFileSystem = rootFileSystem;
  }

  //----------------------------------------------------------
  // Accessors
  public IOlapEngineApplicationContext getAppContext() {
    return appContext;
  }

  @Nullable
  public OlapTenant getTenant() {
    // Null for the file-system-only context; otherwise the tenant the resolved directories carry,
    // which is absent when no tenant was passed in.
    return directories != null ? directories.getTenant() : null;
  }

  //----------------------------------------------------------
  // Others Methods
  public static OlapRuntimeContext create__(OlapFileSystem rootFileSystem) {
    return new OlapRuntimeContext(rootFileSystem);
  }

	public static OlapRuntimeContext create__(OlapRuntime runtime, @Nullable File fileSystemRoot,
																												 OlapDirectories directories) {
		// Passes no application context and no tenant, so user-defined properties always read as
		// null and directories stay at root scope.
		return new OlapRuntimeContext(null, runtime, fileSystemRoot, directories, null);
	}

  public static OlapRuntimeContext create(OlapEngineApplicationContext context) {
    OlapRuntime runtime = context.getRuntime();
    File fileSystemRoot = context.getFileSystemRoot();
    OlapDirectories directories = context.getDirectories();

    return new OlapRuntimeContext(context, runtime, fileSystemRoot, directories, null);
  }

  /**
   * Same as the single-argument form but scopes directories and the data file system to the given
   * tenant.
   */
  public static OlapRuntimeContext create(OlapEngineApplicationContext context, OlapTenant tenant) {
    OlapRuntime runtime = context.getRuntime();
    File fileSystemRoot = context.getFileSystemRoot();
    OlapDirectories directories = context.getDirectories();

    return new OlapRuntimeContext(context, runtime, fileSystemRoot, directories, tenant);
  }

  public static OlapRuntimeContext create(OlapEngineSessionContext context) {
    OlapEngineApplicationContext appContext = context.getApplicationContext();
    OlapRuntime runtime = appContext.getRuntime();
    File fileSystemRoot = appContext.getFileSystemRoot();
    OlapDirectories directories = appContext.getDirectories();
    // The session's user tenant decides which tenant-scoped directories this context sees.
    OlapTenant tenant = context.getUserTenant();

    return new OlapRuntimeContext(context.getApplicationContext(), runtime, fileSystemRoot, directories, tenant);
  }

  public static OlapRuntimeContext create(OlapEngineRequestContext context) {
    OlapEngineApplicationContext appContext = context.getApplicationContext();
    // A request with no application context yields a context whose root file system is also null,
    // since null is passed to the file-system-only factory.
    if (appContext == null) {
      return create__(null);
    }
    else {
      OlapRuntime runtime = appContext.getRuntime();
      File fileSystemRoot = appContext.getFileSystemRoot();
      OlapDirectories directories = appContext.getDirectories();
      OlapTenant tenant = context.getUserTenant();

      return new OlapRuntimeContext(context.getApplicationContext(), runtime, fileSystemRoot, directories, tenant);
    }
  }

  /**
   * Requires a context built with directories; the file-system-only form has none to delegate to.
   */
  public CdVFileSystem getVfs() {
    return directories.getVfs();
  }

  public OlapEngineDirectoriesResolved getEngineDirectoriesResolved() {
    return directories.asEngineDirectories();
  }

  public OlapDirectoriesResolved getDirectoriesResolved() {
    return directories;
  }

  public OlapFileSystem getRootFileSystem() {
    return rootFileSystem;
  }

  @Nullable
  public String getUserDefinedProperty(String key) {
    // Without an application context every key reads as null, so callers must handle absent
    // properties.
    if (appContext!=null) {
      return appContext.getUserDefinedProperty(key);
    }
    else {
      return null;
    }
  }

  public File getUserDefinedFile(String userDefinedFileName) {
    File trusted;
    // A name starting with a parameter is expanded by parameter replacement and used as a path
    // directly, bypassing the root file system; any other name is resolved through the data file
    // system, which is tenant-scoped when a tenant was given.
    if (CdXmlParametersUtils.startWithParam(userDefinedFileName)) {
      String path = CdXmlParametersUtils.replace(userDefinedFileName);
      trusted = new File(path);
    } else {
      OlapFileSystem fs = getRootFileSystem();
      trusted = fs.create(userDefinedFileName).__getUnderlying();
    }
    return trusted;
  }

  public File getInstallHelpDirectory() {
    return helpInstallDirectory;
  }
}
