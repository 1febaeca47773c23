package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.StringSet;

/**
 * Trace settings. Read at class load and again on every change.
 */
public class ConfTrace {
    // headers whose values a profile masks, from a comma-separated list
    public static StringSet trace_http_header_ignore_keys;

    static {
        config();
        ConfObserver.add("ConfTrace", ConfTrace::config);
    }

    static void config() {
        StringSet keys = new StringSet();
        for (String key : Configure.getInstance().getValue("trace_http_header_ignore_keys", "").split(",")) {
            if (key.trim().length() > 0) {
                keys.add(key.trim());
            }
        }
        trace_http_header_ignore_keys = keys;
    }
}
