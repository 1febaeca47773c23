/*
 * Runs a reactor-netty server on a free loopback port that keeps every request it serves. Each
 * test sends a real request with a client, then wraps the kept request in a new RequestReact to
 * check how it reads the path, query, parameters, headers, remote address and attributes.
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;

class RequestReactTest {
    static DisposableServer server;
    /**
     * Requests are added in the order they are served, so the last one belongs to the latest send.
     */
    static final List<HttpServerRequest> served = new ArrayList<>();

    @BeforeAll
    static void start() {
        server = HttpServer.create().host("127.0.0.1").port(0).handle((req, resp) -> {
            served.add(req);
            // The attribute is set through one wrapper while the request is being served and read
            // later through another wrapper (see 836). So RequestReact has to store attributes on
            // the underlying request, not on itself.
            new RequestReact(req).setAttribute("seen", req.uri());
            return resp.sendString(Mono.just("ok"));
        }).bindNow();
    }

    @AfterAll
    static void stop() {
        server.disposeNow();
    }

    /**
     * The client blocks until the whole response has arrived, so the request has already been
     * served and added before it is read back here.
     */
    static RequestReact send(String uri) {
        HttpClient.create().port(server.port()).host("127.0.0.1").headers(h -> h.add("X-Order", "7"))
                .get().uri(uri).responseContent().aggregate().asString().block();
        return new RequestReact(served.get(served.size() - 1));
    }

    @Test
    void readsARealRequest() {
        RequestReact req = send("/orders/7?a=1&b=2");
        assertEquals("/orders/7", req.getRequestURI());
        // The URL is expected to hold only the path, with no scheme or host.
        assertEquals("/orders/7", req.getRequestURL().toString());
        assertEquals("GET", req.getMethod());
        assertEquals("a=1&b=2", req.getQueryString());
        assertEquals("1", req.getParameter("a"));
        assertEquals("2", req.getParameter("b"));
        assertEquals("7", req.getHeader("X-Order"));
        assertEquals("127.0.0.1", req.getRemoteAddr());
        assertEquals("/orders/7?a=1&b=2", req.getAttribute("seen"));
    }

    @Test
    void parsesTheQueryByItsRules() {
        // A repeated name gives its last value, so "a" is "2", and a name with no "=" gives null.
        RequestReact req = send("/p?a=1&a=2&x");
        assertEquals("2", req.getParameter("a"));
        assertNull(req.getParameter("x"));

        // "t=YWJj==" is expected to come back as "YWJj==", so a value is split from its name at
        // the first "=" only.
        req = send("/p?flag&a=1&t=YWJj==&b=2");
        assertNull(req.getParameter("flag"));
        assertEquals("1", req.getParameter("a"));
        assertEquals("YWJj==", req.getParameter("t"));
        assertEquals("2", req.getParameter("b"));

        // A request with no query has a null query string, no parameter names and no parameter
        // values.
        req = send("/p");
        assertNull(req.getQueryString());
        assertFalse(req.getParameterNames().hasMoreElements());
        assertNull(req.getParameter("a"));
    }
}
