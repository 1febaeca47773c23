package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A long to int map in insertion order. Past setMax the eldest entry goes.
 */
public class LongIntLinkedMap extends LinkedHashMap<Long, Integer> {
    private int max;

    public LongIntLinkedMap(int initCapacity, float loadFactor) {
        super(initCapacity, loadFactor);
    }

    public LongIntLinkedMap setMax(int max) {
        this.max = max;
        return this;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Integer> eldest) {
        return max > 0 && size() > max;
    }
}
