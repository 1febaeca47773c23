/*
 * Adapts a Spring WebFlux request and its ServerWebExchange to the agent's Request interface.
 * Headers and query parameters come from the request and are cached on first use, while path,
 * method and query are read from its URI on each call. Attributes are kept in the exchange's
 * attribute map, so values set here are visible to anything else holding the same exchange.
 */
package valvadex.spring3;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestW implements Request {
	ServerHttpRequest req;
	ServerWebExchange exchange;
	public RequestW(ServerHttpRequest req, ServerWebExchange exchange) {
		this.req = req;
		this.exchange = exchange;
	}

	@Override
	public Enumeration getHeaderNames() {
		Set<String> names = this.req.getHeaders().keySet();
		return new IteratorEnumeration(names.iterator());
	}

	@Override
	public Enumeration getParameterNames() {
		prepareParameter();
		return new IteratorEnumeration(this.params.keySet().iterator());
	}

	/**
	 * Loads params at most once; if getQueryParams returns null, an inert map stands in whose
	 * keySet is empty and whose get returns null, so getParameterNames yields nothing and
	 * getParameter yields null.
	 */
	protected void prepareParameter() {
		if(this.params==null){
			this.params = this.req.getQueryParams();
			if(this.params==null){
				this.params = new MultiValueMap<String, String>() {
					@Override
					public int size() {
						return 0;
					}

					@Override
					public boolean isEmpty() {
						return true;
					}

					@Override
					public boolean containsKey(Object key) {
						return false;
					}

					@Override
					public boolean containsValue(Object value) {
						return false;
					}

					@Override
					public List<String> get(Object key) {
						return null;
					}

					@Override
					public List<String> put(String key, List<String> value) {
						return null;
					}

					@Override
					public List<String> remove(Object key) {
						return null;
					}

					@Override
					public void putAll(Map<? extends String, ? extends List<String>> m) {

					}

					@Override
					public void clear() {

					}

					@Override
					public Set<String> keySet() {
						return Collections.emptySet();
					}

					@Override
					public Collection<List<String>> values() {
						return null;
					}

					@Override
					public Set<Entry<String, List<String>>> entrySet() {
						return null;
					}

					@Override
					public void add(String key, String value) {

					}

					@Override
					public void addAll(MultiValueMap<String, String> values) {

					}

					@Override
					public void addAll(String key, List<? extends String> values) {

					}

					@Override
					public String getFirst(String key) {
						return null;
					}

					@Override
					public void set(String key, String value) {

					}

					@Override
					public void setAll(Map<String, String> values) {

					}

					@Override
					public Map<String, String> toSingleValueMap() {
						return null;
					}
				};
			}
		}
	}

	/**
	 * Cached on the first getHeader call; getHeaderNames reads the request headers directly.
	 */
	HttpHeaders headers;
	@Override
	public String getHeader(String key) {
		if(headers==null){
			headers = this.req.getHeaders();
		}
		// First value only; an absent or empty header gives null.
		List<String> h = headers.get(key);
		if(h!=null&&h.size()!=0){
			return h.get(0);
		}
		return null;
	}

	protected MultiValueMap<String, String> params;
	@Override
	public String getParameter(String key) {
		prepareParameter();
		// For "?a=1&a=2" this returns "1".
		List<String> h = params.get(key);
		if(h!=null&&h.size()!=0){
			return h.get(0);
		}
		return null;
	}

	@Override
	public String getRequestURI() {
		// Decoded path, e.g. "/a%20b" becomes "/a b"; getRequestURL below keeps the raw, encoded
		// form.
		return this.req.getURI().getPath();
	}

	@Override
	public StringBuffer getRequestURL() {
		// Only the raw path, without scheme, host or query.
		return new StringBuffer(this.req.getURI().getRawPath());
	}

	@Override
	public String getMethod() {
		return this.req.getMethod().name();
	}

	@Override
	public String getQueryString() {
		return this.req.getURI().getQuery();
	}

	@Override
	public String getContentType() {
		return this.getHeader("Content-Type");
	}

	@Override
	public String getRemoteAddr() {
		InetSocketAddress addr = this.req.getRemoteAddress();
		return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}

	@Override
	public void setCharacterEncoding(String enc) {

	}

	@Override
	public boolean isSupportAttr() {
		return true;
	}

	@Override
	public Object getAttribute(String key) {
		// Reads straight from the exchange attributes; an absent key gives null.
		return exchange.getAttribute(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		exchange.getAttributes().put(key, value);
	}

}
