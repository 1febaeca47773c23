package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A String-keyed map in insertion order. Past setMax the eldest entry goes.
 */
public class StringKeyLinkedMap<V> extends LinkedHashMap<String, V> {
    private int max;

    /**
     * The value that intern keeps for a key not held yet; none by default.
     */
    protected V create(String key) {
        return null;
    }

    public StringKeyLinkedMap<V> setMax(int max) {
        this.max = max;
        return this;
    }

    public synchronized V intern(String key) {
        V value = get(key);
        if (value == null) {
            value = create(key);
            if (value != null) {
                put(key, value);
            }
        }
        return value;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
        return max > 0 && size() > max;
    }
}
