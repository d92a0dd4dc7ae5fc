/*
 * Keeps a per-session request count and reports it along with the session's new flag, its timeout
 * and the URL as encodeURL rewrites it. Tests can then see whether the session came back and how
 * its id travels.
 */
package stec.iws;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Counts the requests of a session; ?action=invalidate ends it, ?action=short lets it expire
 * after a second.
 */
public class CounterServlet extends HttpServlet {

    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Passing true creates a session when the request brought none, so the first request sees
        // count=1 and new=true.
        HttpSession session = req.getSession(true);
        String action = req.getParameter("action");
        String text;
        if ("invalidate".equals(action)) {
            session.invalidate();
            text = "invalidated";
        } else {
            // A one-second inactive interval lets a caller see the session expire quickly.
            if ("short".equals(action))
                session.setMaxInactiveInterval(1);
            Integer count = (Integer) session.getValue("count");
            // Counting starts at 1: no stored value gives 1, and a stored 4 gives 5.
            count = new Integer(count == null ? 1 : count.intValue() + 1);
            session.putValue("count", count);
            text = "count=" + count + " new=" + session.isNew() + " max=" + session.getMaxInactiveInterval()
                    + " url=" + resp.encodeURL("/count");
        }
        resp.setContentType("text/plain");
        resp.setContentLength(text.length());
        resp.getOutputStream().print(text);
    }
}
