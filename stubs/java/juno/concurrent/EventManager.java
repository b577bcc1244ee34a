/*
 * Stand-in for the maker's juno library (not served by any registry): juno.concurrent.EventManager,
 * written from the callers in src/main/java. One manager per name; send() may be called from any
 * thread and delivers to the listeners of that event on the Swing thread, in order. Events without
 * a listener are dropped.
 */
package juno.concurrent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.SwingUtilities;

public class EventManager {

    public interface Listener {
        void onEvent(Event event);
    }

    public static final class Event {
        private final Object value;

        Event(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    private static final Map<String, EventManager> MANAGERS = new ConcurrentHashMap<>();

    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    private EventManager() {
    }

    public static EventManager get(String name) {
        return MANAGERS.computeIfAbsent(name, n -> new EventManager());
    }

    public void on(String event, Listener listener) {
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void send(String event, Object value) {
        SwingUtilities.invokeLater(() -> {
            List<Listener> list = listeners.get(event);
            if (list == null) return;
            Event evt = new Event(value);
            for (Listener l : list) l.onEvent(evt);
        });
    }
}
