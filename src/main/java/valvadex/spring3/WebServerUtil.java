/*
 * Finds the agent transaction id attached to a Spring reactive request, preferring a servlet
 * request attribute and otherwise a header, and returning 0 when neither yields one.
 */
package valvadex.spring3;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {
    static boolean jakarta_enabled = false;
    static {
        // Servlet lookups are attempted only when the Jakarta servlet API can be loaded.
        try{
            Class.forName("jakarta.servlet.http.HttpServletRequest");
            jakarta_enabled = true;
        }catch(Exception e){
            jakarta_enabled = false;
        }
    }
    public static long getTxid(ServerHttpRequest request) {
        try {
            // A request that is not an AbstractServerHttpRequest, such as a decorated one, goes on
            // to the header.
            if (jakarta_enabled && request instanceof AbstractServerHttpRequest) {
                Object nreq = ((AbstractServerHttpRequest) request).getNativeRequest();
                if (nreq instanceof HttpServletRequest) {
                    // Once a servlet request is found the header is not consulted; a missing
                    // attribute gives 0.
                    Long txid = (Long) ((HttpServletRequest) nreq).getAttribute("WTP-TXID");

                    return txid == null ? 0 : txid;
                }
            }

            if (!WeaveConf.springboot_undertow_enabled) return 0;

            String txidStr = request.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
            if(txidStr == null) return 0;

            return CastUtil.clong(txidStr);

        } catch (Throwable e) {
        }
        // Any throwable along the way, such as a non-Long attribute failing the cast, ends here
        // with 0.
        return 0;
    }
}
