package valvadex.agent.trace;

/**
 * The TraceContext of the current thread.
 */
public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    /**
     * Makes ctx the current thread's context; null clears it.
     */
    public static void setLocalContext(TraceContext ctx) {
        if (ctx == null) {
            local.remove();
        } else {
            local.set(ctx);
        }
    }
}
