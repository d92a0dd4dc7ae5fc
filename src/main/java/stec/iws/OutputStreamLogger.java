package stec.iws;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import stec.lang.DString;

/**
 * OutputStreamLogger is a base class for logging HTTP server access/error/event generated
 * information into an OutputStream.
 */

abstract public class OutputStreamLogger extends Logger {

    private static final String DASH = "-";
    private static final String SEPARATOR = ", ";

    /** Access log's output stream. */
    public PrintStream accesslog = null;
    /** Errors log's output stream. */
    public PrintStream errorslog = null;
    /** Events log's output stream. */
    public PrintStream eventslog = null;
    /** Template for building access log entries. */
    public String accessLogTemplate;
    /** Template for building access log header. */
    public String accessLogHeaderTemplate;

    /**
     * Create a new instance of OutputStreamLogger.
     */
    public OutputStreamLogger() {
    }

    /**
     * Initialize the logger with its create time parameters.
     * @param parameters An hashtable of creation parameters.
     */
    public void init(Hashtable parameters) throws Exception {
        // The base logger is initialized before templates are resolved.
        super.init(parameters);
        // Load the table of templates
        Hashtable templates = Utils.load(Constants.TEMPLATES_CONFIG_FILE);
        // Access log header template
        Object value = parameters.get("access_log_header_template");
        if (value != null) {
            String templateName = ((String[])value)[0];
            Object template = templates.get(templateName);
            if (template == null) {
                throw new Exception(iws.local_strings.getLocalString("err.was_not_found", "access_log_header_template", templateName));
            }
            this.accessLogHeaderTemplate = (String)template;
        }
        // Access log template
        String templateName;
        value = parameters.get("access_log_template");
        if (value == null) {
            templateName = Constants.DEFAULT_ACCESS_LOG_TEMPLATE;
        }
        else {
            templateName = ((String[])value)[0];
        }
        // "none" leaves accessLogTemplate null, so convertToString falls back to its
        // comma-separated format.
        if (templateName.equalsIgnoreCase(Constants.NO_ACCESS_LOG_TEMPLATE)) {
            this.accessLogTemplate = null;
            return;
        }
        Object template = templates.get(templateName);
        // An unknown template name falls back to "default". It is an error only when neither
        // exists.
        if (template == null) {
            template = templates.get(Constants.DEFAULT_ACCESS_LOG_TEMPLATE);
        }
        if (template == null) {
            throw new Exception(iws.local_strings.getLocalString("err.was_not_found", "access_log_template", templateName));
        }
        this.accessLogTemplate = (String)template;
    }

    /**
     * Convert an access log entry to a line of text.
     * @param entry AccessLogEntry to be logged.
     */
    public String convertToString(AccessLogEntry entry) {
        // Build date time stamps
        Date now = new Date(entry.timestamp);
        // If no template is supplied
        if (this.accessLogTemplate == null) {
            // Create a comma-separated entry
            StringBuffer log = new StringBuffer();
            // IP Address
            log.append(entry.remoteAddress == null ? DASH : entry.remoteAddress);
            // Separator
            log.append(SEPARATOR);
            // Remote Host
            log.append(entry.remoteHost == null ? DASH : entry.remoteHost);
            // Separator
            log.append(SEPARATOR);
            // Date
            log.append(formatTimeDateStamp(now, "MM/dd/yy"));
            // Separator
            log.append(SEPARATOR);
            // Time
            log.append(formatTimeDateStamp(now, "HH:mm:ss"));
            // Separator
            log.append(SEPARATOR);
            // Remote User
            log.append(entry.remoteUser == null ? DASH : entry.remoteUser);
            // Separator
            log.append(SEPARATOR);
            // Server Host:Port
            log.append(entry.host == null ? DASH : entry.host);
            log.append(':');
            // A port of -1 is logged as 80.
            log.append(String.valueOf((entry.port == -1 ? 80 : entry.port)));
            // Separator
            log.append(SEPARATOR);
            // Local Address
            log.append(entry.localAddress == null ? DASH : entry.localAddress);
            // Separator
            log.append(SEPARATOR);
            // Content-Length
            log.append(String.valueOf((entry.contentLength == -1 ? 0 : entry.contentLength)));
            // Separator
            log.append(SEPARATOR);
            // Request Size
            log.append(String.valueOf(entry.requestLength));
            // Separator
            log.append(SEPARATOR);
            // Response Time
            log.append(String.valueOf(entry.responseTime));
            // Separator
            log.append(SEPARATOR);
            // HTTP Status
            log.append(String.valueOf(entry.statusCode));
            // Separator
            log.append(SEPARATOR);
            // Error Code
            log.append(String.valueOf(entry.errorCode));
            // Separator
            log.append(SEPARATOR);
            // Request Method
            log.append(entry.requestMethod == null ? DASH : entry.requestMethod);
            // Separator
            log.append(SEPARATOR);
            // Request URI
            log.append(entry.requestURI == null ? DASH : entry.requestURI);
            // Separator
            log.append(SEPARATOR);
            // User Agent
            log.append(entry.userAgent == null ? DASH : entry.userAgent);
            // Separator
            log.append(SEPARATOR);
            // Referer
            log.append(entry.referer == null ? DASH : entry.referer);
            // Separator
            log.append(SEPARATOR);
            // Protocol
            log.append(entry.protocol == null ? DASH : entry.protocol);
            // Separator
            log.append(SEPARATOR);
            // Server Service
            log.append(entry.serverService == null ? DASH : entry.serverService);
            // Fields in the template-free format are in a fixed order, with "-" for missing
            // values. Base URI and query string do not appear here.
            return log.toString();
        }
        // Use the supplied template
        else {
            // Each %name% token is replaced wherever it occurs. Tokens not in this list are left
            // as written.
            String log = this.accessLogTemplate;
            // IP Address
            log = DString.replace(log, "%remote_address%", entry.remoteAddress == null ? DASH : entry.remoteAddress);
            // Remote Host
            log = DString.replace(log, "%remote_host%", entry.remoteHost == null ? DASH : entry.remoteHost);
            // Date
            log = DString.replace(log, "%date%", formatTimeDateStamp(now, "MM/dd/yy"));
            // Long Date
            log = DString.replace(log, "%ldate%", formatTimeDateStamp(now, "MM/dd/yyyy"));
            // X Date
            log = DString.replace(log, "%xdate%", formatTimeDateStamp(now, "yyyy-MM-dd"));
            // Extended Date
            log = DString.replace(log, "%edate%", formatTimeDateStamp(now, "yyyy/MM/dd"));
            // Time
            log = DString.replace(log, "%time%", formatTimeDateStamp(now, "HH:mm:ss"));
            // TimeDateStamp
            log = DString.replace(log, "%timestamp%", formatTimeDateStamp(now, "MM/dd/yyyy:HH:mm:ss zzz"));
            // X TimeDateStamp
            log = DString.replace(log, "%xtimestamp%", formatTimeDateStamp(now, "dd/MMM/yyyy:HH:mm:ss zzz"));
            // Remote User
            log = DString.replace(log, "%remote_user%", entry.remoteUser == null ? DASH : entry.remoteUser);
            // Server Name
            log = DString.replace(log, "%host%", entry.host == null ? DASH : entry.host);
            // Server Port
            log = DString.replace(log, "%port%", String.valueOf((entry.port == -1 ? 80 : entry.port)));
            // Local Address
            log = DString.replace(log, "%local_address%", entry.localAddress == null ? DASH : entry.localAddress);
            // Content-Length
            log = DString.replace(log, "%content_length%", String.valueOf((entry.contentLength == -1 ? 0 : entry.contentLength)));
            // Request Length
            log = DString.replace(log, "%request_length%", String.valueOf(entry.requestLength));
            // Response Time
            log = DString.replace(log, "%response_time%", String.valueOf(entry.responseTime));
            // Status Code
            log = DString.replace(log, "%status_code%", String.valueOf(entry.statusCode));
            // Error Code
            log = DString.replace(log, "%error_code%", String.valueOf(entry.errorCode));
            // Request Method
            log = DString.replace(log, "%request_method%", entry.requestMethod == null ? DASH : entry.requestMethod);
            // Request URI
            log = DString.replace(log, "%request_uri%", entry.requestURI == null ? DASH : entry.requestURI);
            // Base URI
            log = DString.replace(log, "%base_uri%", entry.baseURI == null ? DASH : entry.baseURI);
            // Query String
            log = DString.replace(log, "%query_string%", entry.queryString == null ? DASH : entry.queryString);
            // User Agent
            log = DString.replace(log, "%user_agent%", entry.userAgent == null ? DASH : entry.userAgent);
            // X User Agent
            log = DString.replace(log, "%xuser_agent%", entry.userAgent == null ? DASH : DString.replace(entry.userAgent, " ", "+"));
            // Referer
            log = DString.replace(log, "%referer%", entry.referer == null ? DASH : entry.referer);
            // Protocol
            log = DString.replace(log, "%protocol%", entry.protocol == null ? DASH : entry.protocol);
            // Server Service
            log = DString.replace(log, "%server_service%", entry.serverService == null ? DASH : entry.serverService);
            return log;
        }
    }

    /**
     * Build access log header
     */

    public String convertHeaderToString() {
        // Access log header template
        String log = this.accessLogHeaderTemplate;
        // Build date time stamps
        Date now = new Date();
        // Date
        log = DString.replace(log, "%date%", formatTimeDateStamp(now, "MM/dd/yy"));
        // Long Date
        log = DString.replace(log, "%ldate%", formatTimeDateStamp(now, "MM/dd/yyyy"));
        // X Date
        log = DString.replace(log, "%xdate%", formatTimeDateStamp(now, "yyyy-MM-dd"));
        // Extended Date
        log = DString.replace(log, "%edate%", formatTimeDateStamp(now, "yyyy/MM/dd"));
        // Time
        log = DString.replace(log, "%time%", formatTimeDateStamp(now, "HH:mm:ss"));
        // Logo
        log = DString.replace(log, "%logo%", iws.getLogo());
        return log;
    }

    /**
     * Format a time/date stamp
     */

    public static String formatTimeDateStamp(Date date, String pattern) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        // Locale.US fixes month names, e.g. "Mar" for MMM. The cast relies on the JDK returning a
        // SimpleDateFormat here.
        SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US);
        df.applyPattern(pattern);
        return df.format(date);
    }


}
