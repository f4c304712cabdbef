/*
 * Fans unmarshalling callbacks out to every listener registered through add, in the order they
 * were added. The list is static, so all instances share the same registrations.
 */
package rallemex.common.xml;

import jakarta.xml.bind.Unmarshaller;

import java.util.ArrayList;
import java.util.List;

/**
 * Place to hook on get Unmarshaller Listener
 */
public class CdXmlUnmarshallerListeners extends Unmarshaller.Listener {

    /**
     * Static, so a listener added through one instance is called through every instance.
     */
    private static final List<Unmarshaller.Listener> listeners = new ArrayList<>();

    public void add(Unmarshaller.Listener listener) {
        // No duplicate check; adding a listener twice gives two calls per callback.
        listeners.add(listener);
    }


    @Override
    public void beforeUnmarshal(Object target, Object parent) {
        // Runs in registration order; an exception stops the remaining listeners for that target.
        for (Unmarshaller.Listener listener : listeners) {
            listener.beforeUnmarshal(target, parent);
        }
    }

    @Override
    public void afterUnmarshal(Object target, Object parent) {
        // Same order and exception behaviour as beforeUnmarshal, applied after the target is
        // filled.
        for (Unmarshaller.Listener listener : listeners) {
            listener.afterUnmarshal(target, parent);
        }
    }
}
