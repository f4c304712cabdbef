/*
 * Holds one MDX evaluation profile that JAXB reads from XML by binding its fields directly. The
 * name and fork mode are required attributes, the thread, queue, cell and timeout settings are
 * ints, and many limits are nullable Integers that stay null when their element is absent.
 * validate() must run after unmarshalling: it rejects a blank name or a missing fork mode,
 * replaces zero queue sizes and null limits with defaults, and checks the tidy cell limits against
 * the row and column limits. Most getters also substitute defaults for null, and some map -1
 * thread counts to the processor count.
 */
package rallemex.iccube.configuration.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "profile")
public class OlapEngineMdxEvalProfile
{
  public static final int DEFAULT_internalTupleListCount = 10_000_000;
  public static final int DEFAULT_internalTupleListCountCJ = 10_000_000;
  private static final int DEFAULT_materializedSetTupleCount = 10_000_000;
  private static final int DEFAULT_tidyMaterializedAxisTupleCount = 1_000_000;
  private static final int DEFAULT_tidyRowCount = 1_000_000;
  private static final int DEFAULT_tidyColumnCount = 1_000;
  private static final int DEFAULT_tidyCellCount = 1_000_000;
  private static final int DEFAULT_tidyCellCountNE = 10_000_000;
  private static final int DEFAULT_neCjIndexCacheLimit = 0;

  @XmlAttribute(name = "name", required = true)
  private String name;
  @XmlAttribute(name = "forkMode", required = true)
  private OlapEngineMdxEvalProfileForkMode forkMode;
  /**
   * The primitive boolean means that an absent attribute reads as false.
   */
  @XmlAttribute(name = "default", required = false)
  private boolean isDefault;

  /**
   * Stays null when the element is absent, and getActiveMdxRequestCount() then reports 0.
   */
  @XmlElement(name = "activeMdxRequestCount", required = false)
  private Integer activeMdxRequestCount;

  /**
   * This and the following nullable limits stay null when their element is absent, until
   * validate() or the matching getter supplies the DEFAULT_ value.
   */
  @XmlElement(name = "materializedSetTupleCount", required = false)
  @Nullable
  private Integer materializedSetTupleCount;
  @XmlElement(name = "tidyMaterializedAxisTupleCount", required = false)
  @Nullable
  private Integer tidyMaterializedAxisTupleCount;
  @XmlElement(name = "internalTupleListCount", required = false)
  @Nullable
  private Integer internalTupleListCount;
  @XmlElement(name = "internalTupleListCountCJ", required = false)
  @Nullable
  private Integer internalTupleListCountCJ;
  @XmlElement(name = "tidyRowCount", required = false)
  @Nullable
  private Integer tidyRowCount;
  @XmlElement(name = "tidyColumnCount", required = false)
  @Nullable
  private Integer tidyColumnCount;
  @XmlElement(name = "tidyCellCount", required = false)
  @Nullable
  private Integer tidyCellCount;
  @XmlElement(name = "tidyCellCountNE", required = false)
  @Nullable
  private Integer tidyCellCountNE;

  /**
   * Being a primitive, this reads as 0 if the element is absent, whatever the required flag says.
   */
  @XmlElement(name = "cellCount", required = true)
  private int cellCount;
  @XmlElement(name = "timeout", required = true)
  private int timeoutS;

  /**
   * A value of -1 is turned into the available processor count by getCellThreadCount().
   */
  @XmlElement(name = "threadCount", required = true)
  private int threadCount;
  /**
   * A value of 0, which is also what an absent element gives, is replaced by 256 in validate().
   */
  @XmlElement(name = "queueSize", required = true)
  private int queueSize;

  @XmlElement(name = "extraThreadCount", required = true)
  private int extraThreadCount;
  @XmlElement(name = "extraQueueSize", required = true)
  private int extraQueueSize;

  @XmlElement(name = "neCjIndexCacheLimit", required = false)
  @Nullable
  private Integer neCjIndexCacheLimit;

  /**
   * When absent, getNeCjThreadCount() passes -1 on unchanged, unlike threadCount, which is mapped
   * to the processor count.
   */
  @XmlElement(name = "neCjThreadCount", required = false)
  @Nullable
  private Integer neCjThreadCount;
  @XmlElement(name = "neCjMaxBatchCount", required = false)
  @Nullable
  private Integer neCjMaxBatchCount;
  @XmlElement(name = "neCjBatchSize", required = false)
  @Nullable
  private Integer neCjBatchSize;
  @XmlElement(name = "neCjMaxPrefetchedTuples", required = false)
  @Nullable
  private Integer neCjMaxPrefetchedTuples;
  @XmlElement(name = "neCjMaxPrefetchedQueueSize", required = false)
  @Nullable
  private Integer neCjMaxPrefetchedQueueSize;
  @XmlElement(name = "neCjParallelActivated", required = false)
  @Nullable
  private Boolean neCjParallelActivated;

  /**
   * The no-argument constructor is what JAXB uses to create the instance before it fills the
   * fields.
   */
  public OlapEngineMdxEvalProfile()
  {
  }

  /**
   * For building profiles in code. It leaves every nullable limit null, so validate() or the
   * getter fallbacks provide their values, and activeMdxRequestCount is boxed and so never null
   * here.
   */
  public OlapEngineMdxEvalProfile(String name, OlapEngineMdxEvalProfileForkMode forkMode, boolean isDefault, int activeMdxRequestCount, int cellCount, int timeoutS, int threadCount, int queueSize, int extraThreadCount, int extraQueueSize)
  {
    this.name = name;
    this.forkMode = forkMode;
    this.isDefault = isDefault;
    this.activeMdxRequestCount = activeMdxRequestCount;
    this.cellCount = cellCount;
    this.timeoutS = timeoutS;
    this.threadCount = threadCount;
    this.queueSize = queueSize;
    this.extraThreadCount = extraThreadCount;
    this.extraQueueSize = extraQueueSize;
  }

  //
  // Runtime Methods
  //

  public void validate() throws OlapConfigurationException
  {
    // The name and fork mode are checked before any default is written, so a profile without its
    // identity fails and is left unchanged; the strings give the configuration path of the missing
    // item.
    if (CdStringUtils.isNullOrBlank(name))
    {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile.name");
    }
    if (forkMode == null)
    {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile.forkMode");
    }

    // Only exactly 0 counts as unset, so negative sizes are kept; for example, an absent queueSize
    // reads as 0 and becomes 256.
    if (queueSize == 0) { queueSize = 256; }
    if (extraQueueSize == 0) { extraQueueSize = 256; }

    // The defaults are written into the fields, so validate() changes the object, and afterwards
    // the getters never reach their own fallbacks.
    if (materializedSetTupleCount == null) { materializedSetTupleCount = DEFAULT_materializedSetTupleCount; }
    if (tidyMaterializedAxisTupleCount == null) { tidyMaterializedAxisTupleCount = DEFAULT_tidyMaterializedAxisTupleCount; }
    if (internalTupleListCount == null) { internalTupleListCount = DEFAULT_internalTupleListCount; }
    if (internalTupleListCountCJ == null) { internalTupleListCountCJ = DEFAULT_internalTupleListCountCJ; }
    if (tidyRowCount == null)
    {
      tidyRowCount = DEFAULT_tidyRowCount;
    }
    if (tidyColumnCount == null)
    {
      tidyColumnCount = DEFAULT_tidyColumnCount;
    }
    if (tidyCellCount == null)
    {
      tidyCellCount = DEFAULT_tidyCellCount;
    }
    if (tidyCellCountNE == null)
    {
      tidyCellCountNE = DEFAULT_tidyCellCountNE;
    }
    // These checks run after the defaults are filled, so an unset side is compared by its default:
    // tidyCellCount=500000 with tidyRowCount unset fails against 1,000,000, and an unset
    // tidyCellCount fails when tidyColumnCount=2,000,000. They throw a plain RuntimeException
    // rather than OlapConfigurationException.
    if (tidyCellCount < tidyRowCount)
    {
      throw new RuntimeException("[icCube.xml] tidyCellCount (" + tidyCellCount + ") cannot be lower than tidyRowCount (" + tidyRowCount + ")");
    }
    if (tidyCellCount < tidyColumnCount)
    {
      throw new RuntimeException("[icCube.xml] tidyCellCount (" + tidyCellCount + ") cannot be lower than tidyColumnCount (" + tidyColumnCount + ")");
    }
    if (tidyCellCountNE < tidyRowCount)
    {
      throw new RuntimeException("[icCube.xml] tidyCellCountNE (" + tidyCellCountNE + ") cannot be lower than tidyRowCount (" + tidyRowCount + ")");
    }
    if (tidyCellCountNE < tidyColumnCount)
    {
      throw new RuntimeException("[icCube.xml] tidyCellCountNE (" + tidyCellCountNE + ") cannot be lower than tidyColumnCount (" + tidyColumnCount + ")");
    }

    // This is filled after the tidy checks, so a failed check leaves it null, and
    // getNeCjIndexCacheLimit() still returns 0 in that case.
    if (neCjIndexCacheLimit == null) { neCjIndexCacheLimit = DEFAULT_neCjIndexCacheLimit; }
  }

  public String getName()
  {
    return name;
  }

  public OlapEngineMdxEvalProfileForkMode getForkMode()
  {
    return forkMode;
  }

  public boolean isDefault()
  {
    return isDefault;
  }

  public int getActiveMdxRequestCount()
  {
    return activeMdxRequestCount == null ? 0 : activeMdxRequestCount;
  }

  public int getCellCount()
  {
    return cellCount;
  }

  public int getInternalTupleListCount()
  {
    // The fallback equals the one in validate(), so the result is the same whether or not
    // validate() has run.
    return Objects.requireNonNullElse(internalTupleListCount, DEFAULT_internalTupleListCount);
  }

  public int getInternalTupleListCountCJ()
  {
    return Objects.requireNonNullElse(internalTupleListCountCJ, DEFAULT_internalTupleListCountCJ);
  }

  public int getTidyRowCount()
  {
    return Objects.requireNonNullElse(tidyRowCount, DEFAULT_tidyRowCount);
  }

  public int getTidyColumnCount()
  {
    return Objects.requireNonNullElse(tidyColumnCount, DEFAULT_tidyColumnCount);
  }

  public int getMaterializedSetTupleCount()
  {
    return Objects.requireNonNullElse(materializedSetTupleCount, DEFAULT_materializedSetTupleCount);
  }

  public int getTidyMaterializedAxisTupleCount()
  {
    return Objects.requireNonNullElse(tidyMaterializedAxisTupleCount, DEFAULT_tidyMaterializedAxisTupleCount);
  }

  public int getTidyCellCount()
  {
    return Objects.requireNonNullElse(tidyCellCount, DEFAULT_tidyCellCount);
  }

  public int getTidyCellCountNE()
  {
    return Objects.requireNonNullElse(tidyCellCountNE, DEFAULT_tidyCellCountNE);
  }

  public int getNeCjIndexCacheLimit()
  {
    return Objects.requireNonNullElse(neCjIndexCacheLimit, DEFAULT_neCjIndexCacheLimit);
  }

  public int getNeCjThreadCount()
  {
    // Absent gives -1 here, and no processor-count mapping is applied.
    if (neCjThreadCount == null) { return -1; }
    return neCjThreadCount;
  }

  public int getNeCjMaxBatchCount()
  {
    // Null or -1 gives 10, and any other value is raised to at least 1: 0 or -5 becomes 1, and 25
    // stays 25.
    if (neCjMaxBatchCount == null || neCjMaxBatchCount == -1) { return 10; }
    return Math.max(neCjMaxBatchCount, 1);
  }

  public int getNeCjBatchSize()
  {
    if (neCjBatchSize == null || neCjBatchSize == -1) { return 10; }
    return Math.max(neCjBatchSize, 1);
  }

  public int getNeCjMaxPrefetchedTuples()
  {
    // Same rule as the batch getters, with 10,000 as the value for null or -1.
    if (neCjMaxPrefetchedTuples == null || neCjMaxPrefetchedTuples == -1) { return 10_000; }
    return Math.max(neCjMaxPrefetchedTuples, 1);
  }

  public int getNeCjMaxPrefetchedQueueSize()
  {
    // Same rule, with 1,000 as the value for null or -1.
    if (neCjMaxPrefetchedQueueSize == null || neCjMaxPrefetchedQueueSize == -1) { return 1_000; }
    return Math.max(neCjMaxPrefetchedQueueSize, 1);
  }

  public boolean isNeCjParallelActivated()
  {
    // An absent element means true.
    return Objects.requireNonNullElse(neCjParallelActivated, true);
  }

  public int getTimeoutS()
  {
    return timeoutS;
  }

  public int getCellThreadCount()
  {
    int value = threadCount;
    // Only -1 is mapped, so on an 8-processor host -1 gives 8, while 0 or other negatives are
    // returned unchanged.
    if (value == -1) { value = CdSystemUtils.availableProcessors(); }
    return value;
  }

  public int getCellQueueSize()
  {
    // After validate() a configured 0 has become 256; before validate() the raw value is returned.
    return queueSize;
  }

  public int getExtraThreadCount()
  {
    int value = extraThreadCount;
    if (value == -1) { value = CdSystemUtils.availableProcessors(); }
    return value;
  }

  public int getExtraQueueSize()
  {
    return extraQueueSize;
  }

  @Override
  public String toString()
  {
    // The label is only the name and fork mode, for example "main / <forkMode>".
    return name + " / " + forkMode;
  }
}
