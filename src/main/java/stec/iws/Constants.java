package stec.iws;

/**
 * <p>Constants.java - This class contains the all of the constants
 * used by the iws server.</p>
 */

public class Constants {

    private final static String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

    /**
     * Public, unlike the other values, so code outside the package can compare against these
     * results.
     */
    public final static int ERROR = -1;
    public final static int OK = 0;

    protected final static int MAJOR_VERSION = 2;
    protected final static int MINOR_VERSION = 2;

    /**
     * Each directory and file path below derives from this; for example, SERVER_CONFIG_FILE is
     * "./config/iws.ini" and HTML_DIR is "./html".
     */
    protected final static String BASE_DIR = ".";
    protected final static String HTML_DIR = BASE_DIR + "/html";
    protected final static String MESSAGES_TEMPLATE =
	HTML_DIR + "/messages.html";
    protected final static String DIRECTORY_TEMPLATE =
	HTML_DIR + "/directory.html";
    protected final static String DIRECTORY_ITEM_TEMPLATE =
	HTML_DIR + "/directory_item.tf";
    protected final static String CONFIG_DIR = BASE_DIR + "/config";
    protected final static String SERVER_CONFIG_FILE = CONFIG_DIR + "/iws.ini";
    protected final static String MIMETYPES_CONFIG_FILE =
	CONFIG_DIR + "/mimetypes.ini";
    protected final static String LOCALES_CONFIG_FILE = CONFIG_DIR +
	"/locales.ini";
    protected final static String COUNTRY_CODES_CONFIG_FILE = CONFIG_DIR +
	"/country_codes.ini";
    protected final static String MESSAGES_CONFIG_FILE =
	CONFIG_DIR + "/messages.ini";
    protected final static String ALIASES_CONFIG_FILE =
	CONFIG_DIR + "/aliases.ini";
    protected final static String SERVLETS_CONFIG_FILE =
	CONFIG_DIR + "/servlets.ini";
    protected final static String SERVLET_CONTEXTS_CONFIG_FILE =
	CONFIG_DIR + "/contexts.ini";
    protected final static String HOSTS_CONFIG_FILE = CONFIG_DIR + "/hosts.ini";
    protected final static String USERS_CONFIG_FILE = CONFIG_DIR + "/users.ini";
    protected final static String COMPUTERS_CONFIG_FILE =
	CONFIG_DIR + "/computers.ini";
    protected final static String GROUPS_CONFIG_FILE = CONFIG_DIR +
	"/groups.ini";
    protected final static String RESOURCES_CONFIG_FILE =
	CONFIG_DIR + "/resources.ini";
    protected final static String REALMS_CONFIG_FILE = CONFIG_DIR +
	"/realms.ini";
    protected final static String RIGHTS_CONFIG_FILE = CONFIG_DIR +
	"/rights.ini";
    protected final static String ACLS_CONFIG_FILE = CONFIG_DIR +
	"/acl.ini";
    protected final static String LOGGER_CONFIG_FILE = CONFIG_DIR +
	"/logger.ini";
    protected final static String TEMPLATES_CONFIG_FILE = CONFIG_DIR +
	"/templates.ini";
    protected final static String SESSION_CONFIG_FILE = CONFIG_DIR +
	"/session.ini";
    protected final static String KEYSTORE_CONFIG_FILE = CONFIG_DIR +
	"/keystore.ini";
    protected final static String ENV_CONFIG_FILE = CONFIG_DIR +
	"/env.ini";
    protected final static String DEFAULT_AUTHENTICATION_SCHEME = "Basic";
    protected final static String CONNECTION_POOLS_CONFIG_FILE =
	CONFIG_DIR + "/dbpools.ini";
    protected final static int DEFAULT_CONNECTION_POOL_SIZE = 10;

    /**
     * The three log names after this are bare file names with no directory part, unlike the paths
     * above.
     */
    protected final static String DEFAULT_LOGGER_BASE_DIR = BASE_DIR + "/logs";
    protected final static String ACCESS_LOG_FILE = "access.log";
    protected final static String ERRORS_LOG_FILE = "errors.log";
    protected final static String EVENTS_LOG_FILE = "events.log";
    protected final static String DEFAULT_ACCESS_LOG_TEMPLATE = "default";
    protected final static String NO_ACCESS_LOG_TEMPLATE = "none";
    /**
     * Rollover interval codes run from 0 to 3, and the default is the weekly code, 2.
     */
    protected final static int NO_LOG_ROLLOVER_INTERVAL = 0;
    protected final static int DAILY_LOG_ROLLOVER_INTERVAL = 1;
    protected final static int WEEKLY_LOG_ROLLOVER_INTERVAL = 2;
    protected final static int MONTHLY_LOG_ROLLOVER_INTERVAL = 3;
    protected final static int DEFAULT_LOG_ROLLOVER_INTERVAL =
	WEEKLY_LOG_ROLLOVER_INTERVAL;

    /**
     * MB is 1024 * 1024 = 1048576, and BUF_SIZE is 8 * 1024 = 8192.
     */
    protected final static int KB = 1024;
    protected final static int MB = KB * KB;
    protected final static int BUF_SIZE = KB * 8;
    protected final static int DEFAULT_FILE_CACHE_SIZE = 4;

    protected final static String SERVER_SERVICE = "W3SVC";

    protected final static String DEFAULT_ROOT_DIR = BASE_DIR + "/wwwroot";

    /**
     * In milliseconds, MINUTE is 60000, HOUR is 3600000 and DAY is 86400000, all within int range.
     */
    protected final static int SECOND = 1000;
    protected final static int MINUTE = SECOND * 60;
    protected final static int HOUR = MINUTE * 60;
    protected final static int DAY = HOUR * 24;

    protected final static int DEFAULT_PORT = 8080;
    protected final static int DEFAULT_CONNECTIONS = 25;
    /**
     * DEFAULT_TIMEOUT is 300000 ms and DEFAULT_SHUTDOWN_DELAY is 60000 ms, and MIN_TIMEOUT is one
     * second in the same unit.
     */
    protected final static int DEFAULT_TIMEOUT = MINUTE * 5;
    protected final static int DEFAULT_SHUTDOWN_DELAY = MINUTE;
    protected final static int MIN_TIMEOUT = SECOND;
    protected final static int MIN_CONNECTIONS = 0;
    protected final static int MIN_KEEP_ALIVE_TIMEOUT = 15;
    protected final static int MIN_KEEP_ALIVE_REQUESTS = 5;
    protected final static String SERVER_SOFTWARE = "";
    /**
     * The trailing space lets a status code be appended directly after the version.
     */
    protected final static String RESPONSE_HTTP_VERSION = "HTTP/1.1 ";
    /**
     * The connection timeout is 30 minutes (1800000 ms), and the pool interval is 5 minutes
     * (300000 ms).
     */
    protected final static int DEFAULT_CONNECTION_TIMEOUT = MINUTE * 30;
    protected final static int DEFAULT_CONNECTION_POOL_INTERVAL = MINUTE * 5;
    protected final static String DEFAULT_TXT_CONTENT_TYPE = "text/plain";
    protected final static String DEFAULT_HTML_CONTENT_TYPE = "text/html";
    protected final static String DEFAULT_CHARSET = "ISO-8859-1";
    protected final static int MONITOR_MIN_INTERVAL = 50;
    protected final static int MONITOR_MIN_RETRY = 3;
    /**
     * Shutdown modes that CommandServlet passes to iws.shutdown. RESTART is Short.MAX_VALUE,
     * 32767, which is distinct from STOP's 0.
     */
    protected final static int STOP = 0;
    protected final static int RESTART = Short.MAX_VALUE;
    protected final static String REALM_DELIMITER = "&";
    /**
     * A fully qualified class name held as text, naming the ConsoleLogger class in this package.
     */
    protected final static String DEFAULT_LOGGER =
	"stec.iws.ConsoleLogger";
    protected final static int DEFAULT_LOGGER_INTERVAL = 0;
    protected final static int MINIMUM_LOGGER_INTERVAL = 50;
    protected final static String SERVLET_TYPE = "servlet:";
    protected final static String SERVLET_CONTEXT_TYPE = "context:";
    protected final static String FILE_TYPE = "file:";
    protected final static String FILTER_TYPE = "filter:";
    protected final static String MIME_TYPE = "mime:";
    protected final static int DEFAULT_BACKLOG = 50;
    protected final static String DEFAULT_SERVLET_CONTEXT_ALIAS = "*";
    protected final static String DEFAULT_SERVLET_CONTEXT_URI = "/";
    protected final static String DEFAULT_SERVLET_CONTEXT_NAME = "Default";
    protected final static String DEFAULT_TEMP_DIR = BASE_DIR + "/temp";
    protected final static int DEFAULT_SSL_PORT = 443;
    protected final static int DEFAULT_SSL_BACKLOG = 50;
    protected final static String DEFAULT_KEYSTORE_PROTOCOL = "TLS";
    protected final static String DEFAULT_KEYSTORE_TYPE = "JKS";
    protected final static String DEFAULT_KEYSTORE_KEY_ALGORITHM = "SunX509";
    protected final static String DEFAULT_KEYSTORE_FILE = CONFIG_DIR +
	"/keystore.db";
    protected final static String DEFAULT_KEYSTORE_PASSWORD = "password";
    protected final static String DEFAULT_KEYSTORE_PROVIDER_CLASSFILE = "com" +
	".sun.net.ssl.internal.ssl.Provider";
    /**
     * Unlike the files under CONFIG_DIR, archives.ini sits inside the archives directory, giving
     * "./archives/archives.ini".
     */
    protected final static String ARCHIVES_DIR = BASE_DIR + "/archives";
    protected final static String ARCHIVES_CONFIG_FILE =
	ARCHIVES_DIR + "/archives.ini";
    /**
     * 30 minutes, or 1800000 ms; the default maximum age that follows is -1.
     */
    protected final static int DEFAULT_SESSION_TIMEOUT = MINUTE * 30;
    protected final static int DEFAULT_SESSION_MAX_AGE = -1;
    protected final static String DEFAULT_SESSION_ID = "iwsSessionID";
    protected final static String SERVER_ID = "iwsServerID";
    protected final static String CLUSTER_ID = "iwsClusterID";
    /**
     * Session source codes. The default source, given after them, is the text "cookie" rather than
     * one of these numbers.
     */
    protected final static int SESSION_SOURCE_UNKNOWN = 0;
    protected final static int SESSION_SOURCE_URL = 1;
    protected final static int SESSION_SOURCE_COOKIE = 2;
    protected final static String DEFAULT_SESSION_SOURCE = "cookie";
    protected final static int DEFAULT_SESSION_STORE_INTERVAL = MINUTE * 5;
    protected final static String DEFAULT_SESSION_STORE_SERVICE =
	"stec.iws.MemorySessionStore";
    protected final static String DEFAULT_FILE_SESSION_STORE_BASE_DIR =
	BASE_DIR + "/session_store";
    /**
     * The Servlet API context attribute name under which a context's temporary directory is
     * published.
     */
    protected final static String SERVLET_CONTEXT_TEMPDIR_ID =
	"javax.servlet.context.tempdir";
    protected final static String DEFAULT_CONTEXT_DIR = BASE_DIR + "/contexts";
    protected final static String FILE_SESSION_STORE_FILE_EXTENSION = ".ser";
    protected final static int DEFAULT_SESSION_SAVE_INTERVAL = 5;
    protected final static String DEFAULT_DATABASE_SESSION_STORE_CONNECTION_POOL
	= "iserver";
    protected final static String DEFAULT_PLAIN_SOCKET_HANDLER =
	"stec.iws.PlainSocketHandler";
    protected final static String DEBUG_LOG_BASEDIR = BASE_DIR + "/debug";
    /**
     * Each DEFAULT_ request limit is -1 and is paired with a MAX_ value of 128, 32 or 128.
     */
    protected final static int DEFAULT_REQUEST_HEADER_LENGTH = -1;
    protected final static int MAX_REQUEST_HEADER_LENGTH = 128;
    protected final static int DEFAULT_REQUEST_HEADER_COUNT = -1;
    protected final static int MAX_REQUEST_HEADER_COUNT = 32;
    protected final static int DEFAULT_REQUEST_CONTENT_LENGTH = -1;
    protected final static int MAX_REQUEST_CONTENT_LENGTH = 128;

}
