package valvadex.agent.conf;

import java.lang.management.ManagementFactory;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

/**
 * Multi-trace settings: the switches, the sampling rate, this side's names and the headers that
 * carry a transaction's ids to the next service. Read at class load and again on every change.
 */
public class ConfMTrace {
    public static boolean mtrace_enabled;
    public static boolean mtid_mtrace_enabled;
    public static boolean stat_mtrace_enabled;
    public static boolean mtrace_traceparent_enabled;
    public static boolean mtrace_alltx_enabled;
    // percent of the transactions that get an mtid
    public static int mtrace_rate;
    // this agent process, and this side's spec, as sent to the next service
    public static String mtrace_poid;
    public static String mtrace_spec;

    public static String custom_trace_header_key;
    public static boolean _custom_trace_header_enabled;

    public static String _trace_mtrace_traceparent_key;
    public static String _trace_mtrace_poid_key;
    public static String _trace_mtrace_caller_key;
    public static String _trace_mtrace_spec_key1;

    static {
        config();
        ConfObserver.add("ConfMTrace", ConfMTrace::config);
    }

    static void config() {
        Configure conf = Configure.getInstance();
        mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
        mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
        stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
        mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
        mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
        mtrace_rate = conf.getInt("mtrace_rate", 100);
        // the JVM's name is pid@host
        mtrace_poid = conf.getValue("mtrace_poid", ManagementFactory.getRuntimeMXBean().getName());
        mtrace_spec = conf.getValue("mtrace_spec", "");

        custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
        _custom_trace_header_enabled = custom_trace_header_key.length() > 0;

        _trace_mtrace_traceparent_key = conf.getValue("_trace_mtrace_traceparent_key", "traceparent");
        _trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "x-valvadex-poid");
        _trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "x-valvadex-caller");
        _trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "x-valvadex-spec");
    }
}
