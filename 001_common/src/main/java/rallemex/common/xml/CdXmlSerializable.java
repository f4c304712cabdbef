package rallemex.common.xml;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * XML Serializable file
 */
public interface CdXmlSerializable {
    void setXmlFile(File file);

    /**
     * XML file or null if not found
     */
    @Nullable
    File getXmlFile();

}
