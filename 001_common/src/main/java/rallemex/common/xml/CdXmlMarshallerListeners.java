/*
 * Fans marshalling callbacks out to every listener registered through add, in the order they were
 * added. The list is static, so all instances share the same registrations.
 */
package rallemex.common.xml;

import jakarta.xml.bind.Marshaller;

import java.util.ArrayList;
import java.util.List;

/**
 * Place to hook on get Marshaller Listener
 */
public class CdXmlMarshallerListeners extends Marshaller.Listener {

    /**
     * Static, so listeners added through any instance reach every instance used as a marshaller
     * listener.
     */
    private static final List<Marshaller.Listener> listeners = new ArrayList<>();

    public void add(Marshaller.Listener listener) {
        // No duplicate check; adding the same listener twice makes it run twice per callback.
        listeners.add(listener);
    }

    @Override
    public void beforeMarshal(Object source) {
        // A listener that throws stops the loop, so later listeners are not called for that
        // object.
        for (Marshaller.Listener listener : listeners) {
            listener.beforeMarshal(source);
        }
    }

    @Override
    public void afterMarshal(Object source) {
        for (Marshaller.Listener listener : listeners) {
            listener.afterMarshal(source);
        }
    }
}
