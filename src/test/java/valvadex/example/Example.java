/*
 * Starts a reactor-netty server and an Undertow server on free loopback ports, both running one
 * Spring handler, and sends every path to each server. The handler prints what RequestReact or
 * RequestUndertow, RequestW, ResponseW and WebServerUtil.getTxid read from the same exchange. Once
 * both servers are stopped, a sender TraceContext writes its ids into a Kafka record's headers,
 * and a fresh receiver context reads them back.
 */
package valvadex.example;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.http.server.reactive.UndertowHttpHandlerAdapter;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.api.trace.Request;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.undertow.WeaveCommon;
import valvadex.http.reactor.RequestReact;
import valvadex.http.undertow.RequestUndertow;
import valvadex.spring3.KafkaProfile;
import valvadex.spring3.RequestW;
import valvadex.spring3.ResponseW;
import valvadex.spring3.WeaveConf;
import valvadex.spring3.WebServerUtil;
import valvadex.util.KeyGen;

/**
 * Plays the weaving code's part: serves one Spring handler through reactor-netty and through
 * Undertow, reads each request with the plug-in's views, then hands a trace on through Kafka
 * headers. Its arguments are request paths.
 */
public class Example {
    /**
     * Prints each field of a request view on one line, so the views can be compared line by line
     * for the same request.
     */
    static String show(String view, Request req) {
        return "  " + view + ": " + req.getMethod() + " uri=" + req.getRequestURI() + " url=" + req.getRequestURL()
                + " query=" + req.getQueryString() + " params=" + Collections.list(req.getParameterNames())
                + " a=" + req.getParameter("a") + " X-Order=" + req.getHeader("X-Order") + " remote=" + req.getRemoteAddr() + "\n";
    }

    static Mono<Void> handle(ServerWebExchange exchange) {
        ServerHttpRequest req = exchange.getRequest();
        // Spring's adapters put the server's own request object under the reactive request.
        // Reactor-netty puts an HttpServerRequest there, and Undertow puts its HttpServerExchange.
        Object nativeRequest = ServerHttpRequestDecorator.getNativeRequest(req);
        StringBuilder out = new StringBuilder();
        if (nativeRequest instanceof HttpServerRequest) {
            out.append(show("RequestReact", new RequestReact((HttpServerRequest) nativeRequest)));
        } else {
            // Only the two servers started in main call this handler, so any native request that
            // is not reactor-netty's is cast to Undertow's exchange.
            HttpServerExchange undertow = (HttpServerExchange) nativeRequest;
            out.append(show("RequestUndertow", new RequestUndertow(req, exchange.getResponse())));
            // Attaches a new context to the exchange and reads it back under the same key, to show
            // the exchange keeps it for the length of the request.
            TraceContext ctx = new TraceContext();
            undertow.putAttachment(WeaveCommon.attachedCtx, ctx);
            out.append("  TraceContext found again on the Undertow exchange: " + (undertow.getAttachment(WeaveCommon.attachedCtx) == ctx) + "\n");
        }
        out.append(show("RequestW", new RequestW(req, exchange)));
        // Sets the status and header before ResponseW wraps the response, so its line shows 202
        // and the serving class's simple name.
        exchange.getResponse().setStatusCode(HttpStatus.ACCEPTED);
        exchange.getResponse().getHeaders().add("X-Served-By", nativeRequest.getClass().getSimpleName());
        ResponseW resp = new ResponseW(exchange.getResponse());
        out.append("  ResponseW: status=" + resp.getStatus() + " X-Served-By=" + resp.getHeader("X-Served-By") + "\n");
        // The client sends the wtp_tx_exchange header with 12345 on every request, so this line
        // shows what getTxid makes of it on each server.
        out.append("  getTxid=" + WebServerUtil.getTxid(req) + "\n");
        System.out.print(out);
        return exchange.getResponse().writeWith(Mono.just(exchange.getResponse().bufferFactory()
                .wrap(("served " + req.getURI().getPath()).getBytes(StandardCharsets.UTF_8))));
    }

    public static void main(String[] args) throws Exception {
        // With no arguments it sends one path with a query, "/orders/7?a=1&b=2".
        String[] paths = args.length > 0 ? args : new String[] {"/orders/7?a=1&b=2"};
        HttpHandler handler = WebHttpHandlerBuilder.webHandler(Example::handle).build();

        // Port 0 lets the system pick a free port, and bindNow blocks until the server is
        // listening.
        DisposableServer reactor = HttpServer.create().host("127.0.0.1").port(0).handle(new ReactorHttpHandlerAdapter(handler)).bindNow();
        Undertow undertow = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(new UndertowHttpHandlerAdapter(handler)).build();
        undertow.start();
        // Undertow also binds to port 0, so the port it actually got is read from its first and
        // only listener.
        int undertowPort = ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();

        HttpClient client = HttpClient.newHttpClient();
        for (String path : paths) {
            // Each path goes to reactor-netty first and then to Undertow, so the two printouts for
            // one path come one after the other.
            for (int port : new int[] {reactor.port(), undertowPort}) {
                System.out.println("GET " + path + " on port " + port);
                HttpResponse<String> answer = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                        .header("X-Order", "7").header(WeaveConf.wtp_tx_exchange, "12345").build(), HttpResponse.BodyHandlers.ofString());
                System.out.println("  answer: " + answer.statusCode() + " " + answer.body());
            }
        }
        // Both servers are stopped before the Kafka part, which needs neither of them.
        reactor.disposeNow();
        undertow.stop();

        TraceContext sender = new TraceContext();
        // A random mtid stands for a transaction that already carries a multi-trace id, so the
        // headers have an id to carry.
        sender.mtid = KeyGen.next();
        sender.url = "/orders";
        ProducerRecord<String, String> record = new ProducerRecord<>("orders", "7", "order 7");
        // sendKafkaHeader takes no context argument, so the sender becomes this thread's current
        // context just for the call. Clearing it afterwards leaves no context on the thread.
        TraceContextManager.setLocalContext(sender);
        long stepId = KafkaProfile.sendKafkaHeader(record.headers());
        TraceContextManager.setLocalContext(null);
        System.out.println("Kafka: sent mtid=" + sender.mtid + " caller step id=" + stepId);

        TraceContext receiver = new TraceContext();
        // The receiver is passed in directly, along with the topic and the very headers the sender
        // wrote.
        KafkaProfile.recvKafkaHeader(receiver, record.topic(), record.headers());
        System.out.println("Kafka: received mtid=" + receiver.mtid + " caller step id=" + receiver.mcaller_stepId);
        // The first profile step is the one the receive call recorded, and its text lists the
        // headers it read.
        System.out.print("KAFKA-HEADERS step:\n" + receiver.profile.get(0).desc);
    }
}
