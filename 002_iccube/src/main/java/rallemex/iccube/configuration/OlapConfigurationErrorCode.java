package rallemex.iccube.configuration;

import rallemex.common.exception.ICdErrorCode;

/**
 * Error codes of the server configuration (OlapConfigurationException).
 */
public enum OlapConfigurationErrorCode implements ICdErrorCode {

    /**
     * Parameter: the name of the missing (or blank) configuration element.
     */
    COMPONENT_IS_MISSING,
    ;

    @Override
    public String getValue() {
        // The value is the constant's name, so renaming a constant changes the code reported.
        return name();
    }
}
