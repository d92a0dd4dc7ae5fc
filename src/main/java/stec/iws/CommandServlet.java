package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>CommandServlet.java - This servlet handles remote shutdowns
 * and restarts from a client.</p>
 */

public class CommandServlet extends HttpServlet {

    private final static String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

    public void service(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException {
	((Response)resp).headersSent = true;
	((Response)resp).handler.keepAlive = false;
	ServletOutputStream os = resp.getOutputStream();

	if (!iws.remote_admin) {
	    String req_ip = req.getRemoteAddr();
	    String my_ip = ((Request)req).getLocalAddr();
	    if (!req_ip.equals(my_ip) && !req_ip.equals("127.0.0.1")) {
		os.println("403"); // forbidden
		os.flush();
		return;
	    }
	}

	String username = req.getParameter("id");
	// Missing parameters become empty strings, so the equals checks below never run on null.
	if (username == null) {
	    username = "";
        }
	String pw = req.getParameter("pw");
	if (pw == null) {
	    pw = "";
        }
	if (!username.equals(iws.adminID) || !pw.equals(iws.adminPW)) {
	    os.println("401"); // unauthorized
	    os.flush();
	    return;
	}

	String c = req.getParameter("action");
	if (c == null) {
	    c = "";
        }
	if (c.equalsIgnoreCase("stop")) {
	    os.println("200"); // ok
	    os.flush();
	    iws.shutdown(Constants.STOP);
	}
	else if (c.equalsIgnoreCase("restart")) {
	    // Restart is refused with 405 when iws.service is set. For both stop and restart, the code
	    // line is flushed before iws.shutdown runs, so it is written first.
	    if (iws.service) {
		os.println("405");
		os.flush();
	    }
	    else {
		os.println("200");
		os.flush();
		iws.shutdown(Constants.RESTART);
	    }
	}
	else {
	    os.println("501"); // not implemented
	    os.flush();
	}
    }

    public String getServletInfo() {
	return iws.getServerVersion() + "\nCommandServlet";
    }
}
