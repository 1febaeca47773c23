/*
 * Wraps a Spring reactive ServerHttpResponse for the agent, exposing headers and status; redirect,
 * message, HTML and cookie writes are not supported and report false.
 */
package valvadex.spring3;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

public class ResponseW implements Response {
	private static int logCount = 10;
	private ServerHttpResponse resp;

	public ResponseW(ServerHttpResponse resp) {
		this.resp = resp;
	}

	@Override
	public boolean sendRedirect(String location) {
		return false;
	}

	@Override
	public boolean sendMessage(String msg) {
		return false;
	}

	@Override
	public boolean sendHtml(String html) {
		return false;
	}

	@Override
	public String getHeader(String key) {
		return this.resp.getHeaders().getFirst(key);
	}

	@Override
	public boolean setNewClientCookie(long wclientid) {
		return false;
	}

	@Override
    public int getStatus() {
    	// Any throwable, including a null status code or an API mismatch, yields 0; only the first
    	// 10 are logged.
    	try{
    		return resp.getStatusCode().value();
		}catch(Throwable t){
			if(logCount--> 0 ) {
				Logger.println("Spring Boot 3.x", "invalid spring-boot plugin version: " + t.toString());
			}
    		return 0;
		}
    }
}
