/*
 * Checks RequestUndertow and RequestW over one mock reactive request, and ResponseW over a mock
 * response. It also checks how WebServerUtil.getTxid finds a txid through a servlet or an Undertow
 * native request under a hand-made reactive request, and that an Undertow exchange hands back the
 * TraceContext attached to it.
 */
package valvadex.spring3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import java.net.URI;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.http.server.reactive.SslInfo;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Flux;
import org.springframework.mock.web.server.MockServerWebExchange;

import io.undertow.server.HttpServerExchange;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.undertow.WeaveCommon;
import valvadex.agent.api.trace.Request;
import valvadex.http.undertow.RequestUndertow;

class ReactiveViewsTest {
    /**
     * The path has a space, "a" is given twice and X-Order has two values, so the views must pick
     * one value and choose between encoded and decoded forms.
     */
    static final MockServerHttpRequest request = MockServerHttpRequest.get("/my orders/7?a=1&a=2&b=x")
            .header("X-Order", "7", "8").build();

    /**
     * Both views are expected to give the first X-Order value, "7", and the first "a", "1". The
     * URI comes back decoded ("/my orders/7"), and the URL encoded ("/my%20orders/7") with no
     * host.
     */
    static void readsTheRequest(Request req) {
        assertEquals("7", req.getHeader("X-Order"));
        assertEquals("1", req.getParameter("a"));
        assertNull(req.getParameter("c"));
        assertEquals("/my orders/7", req.getRequestURI());
        assertEquals("/my%20orders/7", req.getRequestURL().toString());
        assertEquals("GET", req.getMethod());
        assertEquals("a=1&a=2&b=x", req.getQueryString());
    }

    @Test
    void requestUndertowKeepsNoAttributes() {
        // RequestUndertow reports no attribute support, and getAttribute answers null even right
        // after a set.
        RequestUndertow req = new RequestUndertow(request, new MockServerHttpResponse());
        readsTheRequest(req);
        req.setAttribute("k", "v");
        assertFalse(req.isSupportAttr());
        assertNull(req.getAttribute("k"));
    }

    @Test
    void requestWKeepsAttributesOnTheExchange() {
        MockServerWebExchange exchange = MockServerWebExchange.from(request);
        // RequestW stores attributes on the exchange it was given, so the value can be read from
        // the exchange itself.
        RequestW req = new RequestW(request, exchange);
        readsTheRequest(req);
        req.setAttribute("k", "v");
        assertTrue(req.isSupportAttr());
        assertEquals("v", exchange.getAttribute("k"));
    }

    @Test
    void responseWReadsHeaderAndStatus() {
        MockServerHttpResponse resp = new MockServerHttpResponse();
        // A response with no status set reads as 0, and once CREATED is set it reads as 201.
        assertEquals(0, new ResponseW(resp).getStatus());
        resp.setStatusCode(HttpStatus.CREATED);
        resp.getHeaders().add("X-Order", "7");
        assertEquals(201, new ResponseW(resp).getStatus());
        assertEquals("7", new ResponseW(resp).getHeader("X-Order"));
        // ResponseW answers false to sendRedirect, meaning no redirect was sent.
        assertFalse(new ResponseW(resp).sendRedirect("/"));
    }

    /**
     * A reactive request over a native one, as Spring's server adapters make it.
     */
    static ServerHttpRequest over(Object nativeRequest, HttpHeaders headers) {
        // getNativeRequest returns whatever object is passed in, which lets getTxid be tried
        // against a servlet request or an Undertow exchange without a running server. Cookies and
        // SSL info are null, and the body is empty.
        return new AbstractServerHttpRequest(HttpMethod.GET, URI.create("/"), "", headers) {
            protected MultiValueMap<String, HttpCookie> initCookies() {
                return null;
            }

            protected SslInfo initSslInfo() {
                return null;
            }

            public <T> T getNativeRequest() {
                return (T) nativeRequest;
            }

            public Flux<DataBuffer> getBody() {
                return Flux.empty();
            }
        };
    }

    @Test
    void txidFromTheServletSideElseTheHeader() {
        MockHttpServletRequest servlet = new MockHttpServletRequest("GET", "/orders");
        // The request has both a WTP-TXID attribute of 42 and a header of 77, and the attribute is
        // expected to win.
        servlet.setAttribute("WTP-TXID", 42L);
        servlet.addHeader(WeaveConf.wtp_tx_exchange, "77");
        assertEquals(42, WebServerUtil.getTxid(over(servlet, new HttpHeaders())));

        HttpHeaders headers = new HttpHeaders();
        headers.add(WeaveConf.wtp_tx_exchange, "77");
        // An Undertow exchange with no connection is enough here, since only its type and the
        // reactive headers are used.
        ServerHttpRequest exchanged = over(new HttpServerExchange(null), headers);
        // The switch is a static field shared with other tests, so its value is saved and restored
        // in finally.
        boolean undertow = WeaveConf.springboot_undertow_enabled;
        try {
            WeaveConf.springboot_undertow_enabled = true;
            assertEquals(77, WebServerUtil.getTxid(exchanged));
            // The header is still found through a decorator wrapped around the reactive request.
            assertEquals(77, WebServerUtil.getTxid(new ServerHttpRequestDecorator(exchanged)));
            WeaveConf.springboot_undertow_enabled = false;
            // With the Undertow switch off, the same request gives 0 even though it carries the
            // header.
            assertEquals(0, WebServerUtil.getTxid(exchanged));
        } finally {
            WeaveConf.springboot_undertow_enabled = undertow;
        }
    }

    @Test
    void undertowExchangeCarriesTheTraceContext() {
        // An exchange built with a null connection can still hold attachments, and the
        // TraceContext read back is the same instance that was attached.
        HttpServerExchange exchange = new HttpServerExchange(null);
        TraceContext ctx = new TraceContext();
        exchange.putAttachment(WeaveCommon.attachedCtx, ctx);
        assertSame(ctx, exchange.getAttachment(WeaveCommon.attachedCtx));
    }
}
