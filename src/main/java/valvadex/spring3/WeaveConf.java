/*
 * Holds the Spring Boot weaving switches as static fields, loading them from Configure when the
 * class initializes and again whenever the configuration observer fires.
 */
package valvadex.spring3;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.LongIntLinkedMap;

public class WeaveConf {
    /**
     * Header name that WebServerUtil.getTxid reads a transaction id from.
     */
    public static final String wtp_tx_exchange = "wtp-tx-exchange";

    public static boolean debug_r2dbc_async_fail_trace_log = false;

    public static boolean springboot_undertow_enabled = true;
    public static boolean springboot_dispatcher_enabled = true;
    public static boolean springboot_reactor_handler_enabled = true;
    public static boolean springboot_header_exchange_enabled = true;
    public static boolean springboot_async_annotation_enabled = true;


    public static LongIntLinkedMap mtidConnectCount;
    public static int trace_kafka_mtid_count = 20;
    public static int trace_kafka_tx_count = 20;


    static {
        config();
        ConfObserver.add("weaving@sprinbboot3.x", new Runnable() {
            public void run() {
                config();
            }
        });
    }

    /**
     * springboot_header_exchange_enabled is derived, not read: it is true when either the reactor
     * handler or Undertow is enabled, and false only when both are off.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();
        debug_r2dbc_async_fail_trace_log = conf.getBoolean("debug_r2dbc_async_fail_trace_log", false);
        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
        springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled", true);
        springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled", true);
        springboot_header_exchange_enabled = springboot_reactor_handler_enabled || springboot_undertow_enabled;
        springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled", true);

        // Created once and kept across reloads so existing entries survive a configuration change.
        if (mtidConnectCount == null) {
            mtidConnectCount = new LongIntLinkedMap(100, 1.0f).setMax(100);
        }

    }
}
