package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's tables of texts by hash: each text is kept once, under its hash.
 */
public class DataTextAgent {
    public static final DataTextAgent MESSAGE = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<>();

    public void add(int hash, String text) {
        texts.putIfAbsent(hash, text);
    }
}
