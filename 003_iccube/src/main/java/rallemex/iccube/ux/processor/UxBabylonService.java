package rallemex.iccube.ux.processor;

import rallemex.common.babylon.ICdBabylonService;
import rallemex.common.exception.ICdErrorCode;
import rallemex.iccube.babylon.OlapBabylonService;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * The texts of the console: the messages of the error codes (from {@link OlapBabylonService}) and
 * the labels of the tables, actions and use cases (ux-labels.properties beside this class).
 */
public class UxBabylonService implements ICdBabylonService {

    private final OlapBabylonService errors;

    private final Properties labels;

    public UxBabylonService(OlapBabylonService errors) {
        this.errors = errors;
        // Labels are loaded once, when the service is made; later changes to the file are not
        // seen.
        this.labels = OlapBabylonService.load(UxBabylonService.class, "ux-labels.properties");
    }

    @Override
    public String getErrorMessage(ICdErrorCode code, List<Serializable> params) {
        return errors.getErrorMessage(code, params);
    }

    /**
     * The label of a key; a key without a label gives the key itself.
     */
    public String getLabel(String key) {
        // Falls back to the key, so a missing label shows the raw name rather than null.
        return labels.getProperty(key, key);
    }
}
