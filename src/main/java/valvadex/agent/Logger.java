package valvadex.agent;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's log, on standard output.
 */
public class Logger {
    // when each id was last logged by the rate-limited println
    private static final Map<String, Long> last_logged = new HashMap<>();

    public static void println(String id, String msg, Throwable t) {
        System.out.println(LocalDateTime.now() + " [valvadex] " + id + " " + msg);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }

    public static void println(String id, String msg) {
        println(id, msg, null);
    }

    public static void println(String id, Throwable t) {
        println(id, String.valueOf(t), t);
    }

    /**
     * Logs one id at most once in the given number of seconds.
     */
    public static void println(String id, int seconds, Throwable t) {
        long now = System.currentTimeMillis();
        synchronized (last_logged) {
            Long last = last_logged.get(id);
            if (last != null && now - last < seconds * 1000L) {
                return;
            }
            last_logged.put(id, now);
        }
        println(id, t);
    }
}
