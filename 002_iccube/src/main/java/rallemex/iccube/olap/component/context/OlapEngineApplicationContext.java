package rallemex.iccube.olap.component.context;

import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.pub.context.IOlapEngineApplicationContext;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What the engine shares with every session: the runtime, the engine configuration, the
 * directories and data file system root, and the properties the configuration defines for the
 * users.
 */
public class OlapEngineApplicationContext implements IOlapEngineApplicationContext {
  //----------------------------------------------------------
  // Data members
  private final OlapRuntime runtime;
  private final OlapEngineComponentConfiguration engineConfiguration;
  private final OlapDirectories directories;
  @Nullable
  private final File fileSystemRoot;
  private final Map<String, String> userDefinedProperties;
  /**
   * One defaults instance is shared. Because it is immutable, requests get their own through
   * override.
   */
  private final OlapProperties engineProperties = new OlapProperties();
  /**
   * The field is volatile so that threads reading after setOlapEngineComponent see the component.
   */
  @Nullable
  private volatile OlapEngineComponent engineComponent;
  private final M_LocalCluster cluster = new M_LocalCluster();

  //----------------------------------------------------------
  // Constructors

  /**
   * @param fileSystemRoot the root of the data file system; null for the data/ folder of the install
   */
  public OlapEngineApplicationContext(OlapRuntime runtime, OlapEngineComponentConfiguration engineConfiguration,
                                      OlapDirectories directories, @Nullable File fileSystemRoot,
                                      Map<String, String> userDefinedProperties) {
    this.runtime = runtime;
    this.engineConfiguration = engineConfiguration;
    this.directories = directories;
    this.fileSystemRoot = fileSystemRoot;
    // Map.copyOf makes later changes to the caller's map invisible here, and it rejects null keys
    // and values.
    this.userDefinedProperties = Map.copyOf(userDefinedProperties);
  }

  //----------------------------------------------------------
  // Accessors
  public OlapRuntime getRuntime() {
    return runtime;
  }

  public OlapEngineComponentConfiguration getEngineConfiguration() {
    return engineConfiguration;
  }

  public OlapDirectories getDirectories() {
    return directories;
  }

  @Nullable
  public File getFileSystemRoot() {
    return fileSystemRoot;
  }

  /**
   * The engine's defaults, the properties each request starts from.
   */
  public OlapProperties getOlapEngineProperties() {
    return engineProperties;
  }

  /**
   * The engine component, once the start has created it.
   */
  public OlapEngineComponent getOlapEngineComponent() {
    // The field is read once, so the check and the return see the same value.
    OlapEngineComponent engine = engineComponent;
    if (engine == null) {
      // This is thrown when called before the OlapEngineComponent constructor has finished,
      // because it registers itself last.
      throw new IllegalStateException("internal error: the engine component is not started");
    }
    return engine;
  }

  public M_LocalCluster getCluster() {
    return cluster;
  }

  public void setOlapEngineComponent(OlapEngineComponent engineComponent) {
    this.engineComponent = engineComponent;
  }

  @Override
  @Nullable
  public String getUserDefinedProperty(String key) {
    // The key must not be null, because the copied map rejects a null lookup. An unknown key gives
    // null.
    return userDefinedProperties.get(key);
  }
}
