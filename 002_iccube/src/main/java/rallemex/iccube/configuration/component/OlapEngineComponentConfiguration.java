package rallemex.iccube.configuration.component;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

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

    public int getFactsTaskQueueSize() {
        return factsTaskQueueSize;
    }
}
