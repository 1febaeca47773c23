package valvadex.agent.api.trace;

import java.util.Enumeration;

/**
 * The agent's view of an HTTP request, whatever the server behind it.
 */
public interface Request {
    Enumeration getHeaderNames();

    Enumeration getParameterNames();

    String getHeader(String name);

    String getParameter(String name);

    String getRequestURI();

    StringBuffer getRequestURL();

    String getMethod();

    String getQueryString();

    String getContentType();

    String getRemoteAddr();

    void setCharacterEncoding(String enc);

    boolean isSupportAttr();

    Object getAttribute(String name);

    void setAttribute(String name, Object attr);
}
