package rallemex.iccube.configuration.component;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The configuration of the OLAP engine component.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapEngineComponentConfiguration {

    /**
     * How many indexing tasks each hierarchy's queue of a fact page holds before the loader waits.
     */
    @XmlElement(name = "factsTaskQueueSize", required = false)
    private int factsTaskQueueSize = 64;

    /**
     * The MDX evaluation profiles; a request runs with the profile named after its role, else the
     * default one.
     */
    @XmlElementWrapper(name = "mdxEvalConfiguration", required = true)
    @XmlElement(name = "profile", required = true)
    private List<OlapEngineMdxEvalProfile> mdxEvalProfiles = new ArrayList<>();

    /**
     * An absent or empty profile list is rejected before any profile is checked, which
     * getDefaultMdxEvalProfile relies on. The first invalid profile stops the check.
     */
    public void validate() throws OlapConfigurationException {
        // A null list is rejected too, in case unmarshalling leaves the field null.
        if (mdxEvalProfiles == null || mdxEvalProfiles.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile");
        }
        for (OlapEngineMdxEvalProfile profile : mdxEvalProfiles) {
            profile.validate();
        }
    }

    public int getFactsTaskQueueSize() {
        return factsTaskQueueSize;
    }

    public List<OlapEngineMdxEvalProfile> getMdxEvalProfiles() {
        return mdxEvalProfiles;
    }

    /**
     * The profile of this name; null when none has it.
     */
    @Nullable
    public OlapEngineMdxEvalProfile getMdxEvalProfile(@Nullable String name) {
        for (OlapEngineMdxEvalProfile profile : mdxEvalProfiles) {
            // A profile without a name never matches, and a null name matches no profile.
            if (profile.getName() != null && profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * The first profile marked default, else the first profile (validate() ensures there is one).
     */
    public OlapEngineMdxEvalProfile getDefaultMdxEvalProfile() {
        for (OlapEngineMdxEvalProfile profile : mdxEvalProfiles) {
            if (profile.isDefault()) {
                return profile;
            }
        }
        // On an empty list this throws NoSuchElementException, which validate() rules out once it
        // has passed.
        return mdxEvalProfiles.getFirst();
    }
}
