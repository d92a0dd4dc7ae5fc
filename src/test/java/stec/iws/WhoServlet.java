/*
 * Reports, as plain text, the remote user, auth type, membership of the staff and admins roles,
 * and principal name that the server attached to the request.
 */
package stec.iws;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tells who the server says the client is.
 */
public class WhoServlet extends HttpServlet {

    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String text = "user=" + req.getRemoteUser() + " type=" + req.getAuthType() + " staff=" + req.isUserInRole("staff")
                + " admins=" + req.isUserInRole("admins") + " principal=" + req.getUserPrincipal().getName();
        resp.setContentType("text/plain");
        resp.getWriter().print(text);
    }
}
