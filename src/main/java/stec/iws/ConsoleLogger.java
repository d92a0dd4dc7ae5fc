/*
 * Logs to the standard streams: access and event entries go to System.out, and error entries with
 * their stack traces go to System.err. init() must run first, since it points the three streams
 * inherited from OutputStreamLogger at the console and prints the access-log header when a
 * template is set.
 */
package stec.iws;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

/**
 * <p>ConsoleLogger.java - This writes access logs, error logs and
 * events to the console.</p>
 */

public class ConsoleLogger extends OutputStreamLogger {

    private final static String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

    public void init(Hashtable params) throws Exception {
	super.init(params);
	accesslog = System.out;
	eventslog = System.out;
	errorslog = System.err;
	if (accessLogHeaderTemplate != null) {
	    String str = convertHeaderToString();
	    accesslog.println(str);
	    accesslog.flush();
        }
    }

    public void output(AccessLogEntry ale) throws Exception {
	String str = convertToString(ale);
	accesslog.println(str);
	accesslog.flush();
    }

    public void output(EventLogEntry ele) throws Exception {
	eventslog.print("[");
	eventslog.print(new Date(ele.timestamp).toString());
	eventslog.print("] ");
	eventslog.println(ele.message);
	eventslog.flush();
    }

    public void output(ErrorLogEntry ele) throws Exception {
	errorslog.print("[");
	errorslog.print(new Date(ele.timestamp).toString());
	errorslog.print("] ");
	errorslog.println(ele.message);
	// The stack trace is gathered into a buffer and then written with one println after the
	// message line.
	CharArrayWriter caw = new CharArrayWriter();
	PrintWriter pw = new PrintWriter(caw);
	ele.error.printStackTrace(pw);
	errorslog.println(caw.toString());
	errorslog.flush();
    }
}
