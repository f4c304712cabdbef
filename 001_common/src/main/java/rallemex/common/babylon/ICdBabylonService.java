package rallemex.common.babylon;

import rallemex.common.exception.ICdErrorCode;

import java.io.Serializable;
import java.util.List;

/**
 * Gives the (localized) message of an error code.
 */
public interface ICdBabylonService {

    /**
     * The parameters arrive in the order they were given when the error was created.
     */
    String getErrorMessage(ICdErrorCode code, List<Serializable> params);
}
