package valvadex.agent.api.trace;

/**
 * The agent's view of an HTTP response. The send and cookie calls answer whether they were done.
 */
public interface Response {
    boolean sendRedirect(String location);

    boolean sendMessage(String msg);

    boolean sendHtml(String html);

    String getHeader(String key);

    boolean setNewClientCookie(long wclientid);

    int getStatus();
}
