package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * What runs after every reload of the configuration: one observer a name, in the order added.
 */
public class ConfObserver {
    private static final Map<String, Runnable> observers = new LinkedHashMap<>();

    public static void add(String name, Runnable observer) {
        synchronized (observers) {
            observers.put(name, observer);
        }
    }

    public static void run() {
        Runnable[] list;
        synchronized (observers) {
            list = observers.values().toArray(new Runnable[0]);
        }
        for (Runnable observer : list) {
            try {
                observer.run();
            } catch (Throwable t) {
                Logger.println("ConfObserver", t);
            }
        }
    }
}
