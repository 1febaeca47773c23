/*
 * Declares one shared Undertow attachment key for storing a TraceContext, typed so lookups return
 * a TraceContext.
 */
package valvadex.agent.undertow;

import io.undertow.util.AttachmentKey;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.trace.TraceContext;

@SkipLoad
public class WeaveCommon {
    public static final AttachmentKey<TraceContext> attachedCtx = AttachmentKey.create(TraceContext.class);
}
