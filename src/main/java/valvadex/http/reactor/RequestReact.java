/*
 * Adapts a Reactor Netty server request to the agent's Request interface. The constructor splits
 * the URI at the first '?' and parses the query once into a single-valued map, so later parameter
 * lookups only read that map. Headers, method and remote address are read live from the wrapped
 * request on each call. Attributes live in a static map shared by all instances and keyed by the
 * Netty request id, so a value set through one wrapper is seen by any other wrapper of the same
 * request.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

public class RequestReact implements Request {
    HttpServerRequest req;
    String queryString;

    /**
     * Single-valued query parameters, filled once by the constructor; stays null when there is no
     * query or parsing throws, and both parameter getters treat null as no parameters.
     */
    Map<String,String> paramMap;

    public RequestReact(HttpServerRequest req) {
        this.req = req;
        String uri = this.req.uri();
        int indexOf = uri.indexOf("?");
        queryString = null;
        // Only a '?' after position 0 starts a query, so "/a?x=1" gives "x=1" while "?x=1" leaves
        // queryString null.
        if(indexOf > 0){
            queryString = uri.substring(indexOf + 1);
        }

        // More worked cases: "=1" stores key "" with value "1", and "a=" stores key a with value
        // "" through the trailing check after the loop.
        try {
            if (queryString != null && (this.paramMap == null || this.paramMap.size() == 0)) {
                Map<String, String> map = new HashMap();

                char[] chars = queryString.toCharArray();
                StringBuilder sb = new StringBuilder();

                boolean findKey = true;
                String key = null;

                // The first '=' ends a key and '&' ends its value. For example, "a=1&b=2" gives
                // {a=1, b=2}. A repeated key keeps its last value.
                for (int i = 0; i < chars.length; i++) {
                    switch (chars[i]) {
                        case '&':
                        case '=':
                            if (findKey) {
                                // a bare key such as "x" in "x&a=1" is dropped
                                if (chars[i] == '&') {
                                    sb = new StringBuilder();
                                    break;
                                }
                                key = sb.toString();
                                sb = new StringBuilder();
                            } else {
                                // a later '=' is part of the value
                                if (chars[i] == '=') {
                                    sb.append(chars[i]);
                                    break;
                                }
                                String value = sb.toString();
                                sb = new StringBuilder();

                                map.put(key, value);
                            }
                            findKey = !findKey;
                            break;

                        default:
                            sb.append(chars[i]);
                            break;
                    }
                }
                // Text after the last separator is kept only as a value for a pending key, so a
                // trailing bare key such as "x" in "a=1&x" is dropped too.
                if (sb != null) {
                    String value = sb.toString();
                    // the remainder is a value only when a key is waiting for it
                    if (!findKey && key != null && value != null) {
                        map.put(key, value);
                    }
                }
                this.paramMap = map;
            }
        }catch(Throwable e){
            // Parse failures are swallowed so the wrapper stays usable with paramMap left null;
            // the static cnt counter limits logging to the first 10 failures across all instances.
            if(cnt -- >0){
                Logger.println("Spring Boot 3","queryString parsing error", e);
            }
        }
    }

    @Override
    public Enumeration getHeaderNames() {
        Set<String> set = req.requestHeaders().names();
        return new IteratorEnumeration(set.iterator());
    }

    @Override
    public Enumeration getParameterNames() {
        if(paramMap == null){
            return new EmptyEnumeration();
        }
        return new IteratorEnumeration(paramMap.keySet().iterator());
    }

    @Override
    public String getHeader(String name) {
        return req.requestHeaders().get(name);
    }

    @Override
    public String getParameter(String name) {
        if(paramMap != null){
            return paramMap.get(name);
        }
        return null;
    }

    @Override
    public String getRequestURI() {
        // A slash is prepended to req.path(); if that call throws, safePath rebuilds the path from
        // the raw URI instead.
        try{
            return "/"+req.path();
        }catch(Throwable t){
            return safePath();
        }
    }

    @Override
    public StringBuffer getRequestURL() {
        // Same path as getRequestURI, not a full URL, with the same raw-URI fallback.
        try{
            return new StringBuffer("/"+req.path());
        }catch(Throwable t){
            return new StringBuffer(safePath());
        }
    }

    /**
     * Strips the query from uri() and forces a leading slash: null or "?x=1" give "/", and
     * "api/a?x=1" gives "/api/a".
     */
    private String safePath() {
        String path = req.uri();
        if (path == null) return "/";

        int idx = path.indexOf('?');
        if (idx >= 0) {
            path = path.substring(0, idx);
        }
        if (path.isEmpty()) return "/";

        return path.charAt(0) == '/' ? path : "/" + path;
    }

    @Override
    public String getMethod() {
        return req.method().name();
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getContentType() {
        return this.getHeader("Content-Type");
    }

    @Override
    public String getRemoteAddr() {
        InetSocketAddress addr = req.remoteAddress();
        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }

    @Override
    public void setCharacterEncoding(String enc) {

    }

    @Override
    public boolean isSupportAttr() {
        return false;
    }

    @Override
    public Object getAttribute(String name) {
        // Attributes are found through the Netty request id; with no id every lookup returns null
        // and setAttribute drops the value.
        String requestId = req.requestId();
        if (requestId != null)
            return reqmap.intern(requestId).get(name);
        else
            return null;
    }

    /**
     * Per-request attribute maps keyed by request id and shared by every RequestReact in the
     * process; create supplies a new empty HashMap for an id, and setMax(500) is applied to the
     * map.
     */
    static StringKeyLinkedMap<Map<String, Object>> reqmap = new StringKeyLinkedMap<Map<String, Object>>() {
        @Override
        protected Map<String, Object> create(String id) {
            return new HashMap<String, Object>();
        }
    }.setMax(500);

    @Override
    public void setAttribute(String name, Object attr) {
        String requestId = req.requestId();
        if (requestId != null)
            reqmap.intern(requestId).put(name, attr);
    }

    /**
     * Remaining log budget for query parsing errors, decremented on each failure.
     */
    static int cnt = 10;
}
