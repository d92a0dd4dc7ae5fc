/*
 * Runs the server as one static object: init reads the server, session and logger config files
 * plus several lookup tables, then builds the logger, session store, connection pools, a pool of
 * idle RequestHandler threads and the listening socket. run then loops on that socket and gives
 * each accepted connection to an idle handler, or to a new one while under the limit. destroy
 * closes the socket, waits for busy handlers, then tears down socket handlers, servlets, sessions,
 * realms, pools and the logger. It runs at most once per init, whether reached from main,
 * shutdown(int) or the JVM shutdown hook. Handler threads share every static field, and run keeps
 * its connection counters under the lock of the threads vector.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import stec.lang.DString;
import stec.sql.ConnectionPoolManager;
import stec.util.LocalStrings;

/**
 * iws.jar is the main processing module of the server, it
 * can be run as a stand-alone jar file, it can be embedded into another
 * application or it can be run as a service.
 * 
 */
public class iws
{
    /**
     * Source of every localized error and status message, looked up by key with optional
     * arguments.
     */
    protected static LocalStrings local_strings = new LocalStrings("stec.iws.LocalStrings");
    
    private static final String SERVER_NAME = "Examplesoft Internet Server";
    private static final String SERVER_VERSION = "1.10.3.A";
    private static final String SERVER_DATE = "04/04/2003";
    private static final String SERVER_RELEASE = "Binary Release";
    /**
     * Printed once to standard output by init(String[]) before any configuration is read.
     */
    private static final String BANNER = 
        "Examplesoft (R) Application/Web Server Version " 
        + SERVER_VERSION + " " + SERVER_DATE + " " + SERVER_RELEASE + "\n"
        + "Copyright (C) Examplesoft 1998-2003. All rights reserved.\n";
    
    private static final String SYNTAX = 
        "Syntax: iws [< archive>|<path>]";

    /**
     * Filled by Utils.load in initialize, one table per config file; resources and realms are
     * loaded only when security is on, so otherwise they keep whatever they held before (null on a
     * first start).
     */
    public static Hashtable mimetypes, messages, aliases, servlets, 
        servlet_contexts, hosts, locales, resources, realms;
    
    protected static boolean security;

    protected static ThreadGroup threadGroup; 
    /**
     * Stack of idle RequestHandler objects: initialize pushes the initial pool and run takes from
     * the end, so the most recently pushed handler is used first.
     */
    protected static Vector threads;
    protected static String basedir, tempdir, contextdir;
    protected static boolean inArchive;
    protected static String adminID, adminPW;

    protected static int port;
    /**
     * connections is the configured pool size started at init; actualConnections counts handler
     * threads created so far, and usedConnections counts sockets handed out, which destroy waits
     * to see fall back; when the two are equal no idle handler is left.
     */
    protected static int connections, maxConnections, actualConnections, 
        usedConnections;
    /**
     * After loadIwsConfig, shutdown_delay holds milliseconds, or -1 for an unlimited wait.
     */
    protected static int timeout, shutdown_delay;

    protected static boolean keepAlive;
    /**
     * keepAliveTimeout is in seconds as configured; keepAliveTimeoutMillis is the same value times
     * Constants.SECOND, or -1 when the timeout is -1.
     */
    protected static int keepAliveTimeout, keepAliveTimeoutMillis, 
        keepAliveRequests;
        
    protected static int backlog; 

    protected static ServerSocket serverSocket;

    protected static String[] default_pages;

    protected static boolean shell, displayDirectory, dns_lookup,
             remote_admin, servlet_chaining;

    protected static String[] envs, args;
    protected static String preloadServlets, messagesTemplate;
    
    protected static boolean logErrors = true, logEvents, logAccess;
    protected static Logger logger;
    protected static String loggerService;
    protected static String[] logger_ignore_exceptions;
    
    protected static SessionStore sessionStore;
    protected static String sessionStoreService;
    protected static long sessionStoreInterval;
    protected static long sessionTimeout;
    protected static int sessionSource;
    protected static String sessionName, sessionComment, sessionDomain,
    	                    sessionPath;
    protected static int sessionMaxAge;
    protected static boolean sessionSecure, sessionCheckIpAddress;
    
    protected static boolean debug;
    protected static long debug_log_request_counter = 0;
    protected static File debug_log_basedir;
    
    protected static long connection_pool_interval;
    
    protected static String address;
    
    /**
     * Passed to System.exit when the process ends; shutdown(int) replaces it and initialize resets
     * it.
     */
    private static int shutdownCode = Constants.STOP;
    protected static long start_time;
    
    protected static boolean ssl;
    
    protected static String plain_socket_handler_def;
    protected static SocketHandler plain_socket_handler;
    
    protected static String secure_socket_handler_def;
    protected static SocketHandler secure_socket_handler;
    
    protected static ServletContextImpl servlet_context;
    
    protected static int max_request_header_length,
        max_request_header_count, max_request_content_length;
        
    /**
     * run polls shutdown between accepts, system_was_shutdown keeps destroy from running twice,
     * and service (the SERVICE system property) stops this class from calling System.exit.
     */
    protected static  boolean shutdown = false, 
        system_was_shutdown = false, service = false;
    
    /**
     * Once the hook is registered, destroy leaves the exit to its caller, because destroy may
     * itself be running inside that hook, and calling System.exit from a shutdown hook blocks.
     */
    private static boolean shutdownHookAdded = false;
    
    /**
     * Set only after the listening socket is open and the start message logged; destroy tears down
     * servlet contexts only when it is set.
     */
    private static boolean initialized;
    protected static boolean multiline_request_headers;

    /**
     * Stand-alone jar execution start point.
     */
    public static void main(String [] args) throws Exception
    {
        // Whatever init or run throws is logged instead of propagated, and destroy runs in every
        // case, so a failed start still releases what was already created.
        try
        {
            init(args);
            run();
        }
        catch (Throwable e)
        {
            log(e);
        }
        finally
        {
            destroy();
        }
        // When a shutdown hook was registered destroy returned without exiting, so this call ends
        // the process; the hook then calls destroy again, which returns at once.
        if (!service) System.exit(shutdownCode);
    }
    
    /**
     * Initialize for embedded use - Identical to calling {@link #init(String[])}
     * with no arguments.
     * @throws Exception if there is a problem - most easily caused by an invalid
     * configuration entry.
     */
    public static void init() throws Exception
    {
        init(new String[0]);
    }
    
    /**
     * Initialize for embedded use - Identical to calling {@link #init(String[])} 
     * with a single argument that is passed to that function as an array of 
     * size one.  Will convert a command line to the equivalent argument set as
     * described in {@link #init(String[])}.
     * @param cmd The command line to be converted.
     * @throws Exception if there is a problem - most easily caused by an invalid
     * configuration entry.
     */
    public static void init(String cmd) throws Exception
    {
        // The whole trimmed line becomes one argument, so " /srv/site " gives {"/srv/site"} and a
        // path with spaces stays intact; a blank line gives an empty array and the default base
        // directory.
        String [] cmdvec;
        cmd = cmd.trim();
        if (cmd.length() == 0) cmdvec = new String[0];
        else
        {
            cmdvec = new String[1];
            cmdvec [0] = cmd;
        }
        init(cmdvec);
    }

    /**
     * Initialize for embedded use - Must be followed by {@link #run()} call
     * from a dedicated thread.
     * @param args Args[0] - optional base directory (current directory by 
     * default, can be full path or relative depending on the current directory.
     * @throws Exception if there is a problem - most easily caused by an invalid
     * configuration entry.
     * 
     */
    public static void init(String [] args) throws Exception
    {
        // Kept in a static field because initialize reads the base directory from args[0].
        iws.args = args;
        System.out.println(BANNER);
        initialize();
    }
    
    /**
     * Start iws execution - must be done after initialization.  This function
     * should be run in a dedicated thread.
     * @throws Exception if there is a problem.
     */
    public static void run() throws Exception
    {
        // The loop ends only when shutdown is set; destroy closes serverSocket, which makes a
        // blocked accept throw, and the catch below then returns to this test.
        while(!shutdown)
        {
            Socket connection_socket;
            try
            {
                connection_socket = serverSocket.accept();
            }
            catch (Throwable e) 
            { 
                try
                {
                    // Accept errors whose class is listed in the logger's ignore_exceptions are
                    // not logged; a failure while logging is swallowed so the listener keeps
                    // running.
                    if (!ignoreException(e)) try { log(e); } catch (Exception e2) {}
                    continue; 
                }
                catch (Throwable t) { continue; }
            }
            
            // shutdown may have been set while accept was blocked; the socket just accepted is
            // then not given to any handler.
            if (shutdown) break;
            synchronized(threads)
            {
                // No idle handler is waiting in the threads vector, so a new handler thread is
                // started. The socket is refused and closed once actualConnections has reached
                // maxConnections.
                if (actualConnections - usedConnections == 0) 
                {
                    if (actualConnections >= maxConnections)
                    {
                        try { connection_socket.close(); } 
                        catch (Exception e) {}
                        continue;
                    }
                    // Example with connections=5 and max_connections=8: the first five sockets
                    // take pooled handlers, sockets six to eight each start a new thread here, and
                    // a ninth arriving while all eight are busy is closed above.
                    actualConnections ++;
                    // The socket is set before the thread starts, and the new handler is not
                    // pushed onto threads here.
                    RequestHandler h = new RequestHandler();
                    h.setSocket(connection_socket);
                    new Thread(threadGroup, h).start();
                }
                else
                {
                    // Pops the most recently pushed idle handler; the counter increment below
                    // applies to both branches.
                    int i = threads.size() - 1;
                    RequestHandler h = 
                        (RequestHandler)threads.elementAt(i);
                    threads.removeElementAt(i);
                    h.setSocket(connection_socket);
                }
                usedConnections ++;
            }
        }
        if (!shutdown) throw new Exception(
            local_strings.getLocalString("err.socket_listener_exited_without_shutdown"));
    }

    /**
     * Destroy all services.
     */
    public static synchronized void destroy() 
    {
        // synchronized, so a hook call and a shutdown(int) call run one after the other; the
        // second sees the flag and returns at once.
        if (system_was_shutdown) return;
        system_was_shutdown = true;
        shutdown = true;
        if (serverSocket != null)
        {
            try
            {
                // Closing the socket is what releases run from a blocked accept.
                serverSocket.close();
            }
            catch (Exception e) { log(e); }
            serverSocket = null;
        }
        if (threadGroup != null)
        {
            // A handler that stops the server, as CommandServlet does, is itself busy: it is not
            // waited for, and not stopped.
            int self = (Thread.currentThread().getThreadGroup() == threadGroup) ? 1 : 0;
            try
            {
                // With -1 the wait has no limit and polls once per Constants.SECOND; otherwise it
                // stops once shutdown_delay milliseconds have passed, even if handlers are still
                // busy.
                if (shutdown_delay == -1) for ( ; ; )
                {
                    if (usedConnections <= self) break;
                    try
                    {
                        Thread.sleep(Constants.SECOND);
                    } catch (InterruptedException ignore) {}
                }
                else
                {
                   long t = System.currentTimeMillis() + 
                       shutdown_delay; 
                    while (System.currentTimeMillis() < t)
                    {
                        if (usedConnections <= self) break;
                        try
                        {
                            Thread.sleep(Constants.SECOND);
                        } catch (InterruptedException ignore) {}
                   }
                }
            } catch (Exception ignore) { log(ignore); }
            try
            {
                // ThreadGroup.stop would also stop the calling thread when it belongs to the
                // group, so the stop is skipped when a handler started the shutdown.
                if (self == 0) threadGroup.stop();
            } catch (Exception e) { log(e); }
            threadGroup = null;
        }
        // Socket handlers are released only after the listening socket is closed and the handler
        // threads are done or stopped.
        if (plain_socket_handler != null)
        {
            try { plain_socket_handler.destroy(); }
            catch (Exception e) { log(e); }
        }
        if (secure_socket_handler != null)
        {
            try { secure_socket_handler.destroy(); }
            catch (Exception e) { log(e); }
        }
        if (initialized)
        {
            // servlet_context is set only when servlets were preloaded, so it is looked up here
            // otherwise.
            if (servlet_context == null) try
            {
                servlet_context = ServletContextManager.getServletContext("/");
            }
            catch (Exception e) { log(e); }
            if (servlet_context != null) try 
            { 
                ServletManager.destroyServlets(servlet_context); 
            }
            catch (Exception e) { log(e); }
            try 
            { 
                ServletContextManager.destroyAllServletContexts(); 
            }
            catch (Exception e) { log(e); }
        }
        if (sessionStore != null)
        {
            // The field is cleared whether or not destroy succeeds, so a later destroy or log
            // never touches the old store.
            try { sessionStore.destroy(); }
            catch (Exception e) { sessionStore = null; log(e); }
            sessionStore = null;
        }
        try { RealmManager.destroyRealms(); }
        catch (Exception e) { log(e); }
        try { ConnectionPoolManager.destroyAllConnectionPools(); }
        catch (Exception e) { log(e); }
        // Logged before the logger is destroyed, so the stop message reaches the configured
        // logger; later log calls fall back to the console.
        log(local_strings.getLocalString("msg.server_was_stopped"));
        if (logger != null)
        {
            try { logger.destroy(); }
            catch (Exception e) { logger = null; log(e); }
            logger = null;
        }
        // Stand-alone without a hook ends here; with a hook, main or the JVM exit already in
        // progress ends the process instead.
        if (!service && !shutdownHookAdded) System.exit(shutdownCode);
    }
    
    /**
     * Terminate the server with the specified status
     * @param code Status code 
     */
    public static void shutdown(int code)
    {
        // The code is stored before destroy runs so that either exit path in destroy or main uses
        // it.
        shutdownCode = code;
        shutdown = true;
        destroy();
    }
    
    /**
     * Log an exception.
     * @param x The exception to be logged.
     * @param msg A custom message, may be null.
     */
    public static void log(Throwable x, String msg)
    {
        try
        {
            // Without a logger (before init finishes or after destroy) output goes to standard
            // error; nested InvocationTargetException wrappers from reflective calls are peeled
            // off so the underlying cause is printed.
            if (logger == null)
            {
                while (x instanceof InvocationTargetException) 
                    x = ((InvocationTargetException)x).getTargetException();
                // log(Throwable) passes an empty message, which prints no message line.
                if (msg != null && msg.length() > 0)
                    System.err.println(msg);
                x.printStackTrace(System.err);
            }
            else logger.log(x, msg);
        }
        catch (Exception e) { e.printStackTrace(System.err); }
    }
    
    /**
     * Log a message
     * @param msg The message to be logged.
     */
    public static void log(String msg)
    {
        try
        {
            // Before a logger exists, messages go to standard output, not standard error.
            if (logger == null) System.out.println(msg);
            else logger.log(msg);
        }
        catch (Exception e) { e.printStackTrace(System.err); }
    }
    
    /**
     * Log an exception.
     * @param x The exception to be logged.
     */
    public static void log(Throwable x)
    {
        log(x, "");
    }

    private final static void initialize() throws Exception 
    {
        // Every flag is reset, so init may be called again after destroy in the same JVM.
        initialized = false;
        shutdownCode = Constants.STOP;
        system_was_shutdown = false; 
        shutdown = false;
        // Setting either FORCE_EXIT or SERVICE skips the shutdown hook; catching NoSuchMethodError
        // lets startup go on on a runtime without Runtime.addShutdownHook.
        int forceExit = System.getProperty("FORCE_EXIT") == null ? 0 : 1;
        service = (System.getProperty("SERVICE") != null);
        if (!service && !shutdownHookAdded && forceExit == 0) try
        {
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                public void run() { iws.destroy(); }
            });
            shutdownHookAdded = true;
            
        }
        catch (NoSuchMethodError e) {}
        start_time = System.currentTimeMillis();
        serverSocket = null;
        // Only exactly one argument selects the base directory; none, or more than one, uses
        // Constants.BASE_DIR.
        if (args.length == 1) basedir = args[0];
        else basedir = Constants.BASE_DIR;
        File f = new File(basedir);
        if (!f.exists()) throw new Exception(
            local_strings.getLocalString("err.base_directory_does_not_exist", basedir));
        basedir = f.getCanonicalPath();
        // A base path ending in .jar or .zip marks the server as running from an archive, and
        // getBaseDirectory then reports the folder holding that file.
        String bdl = basedir.toLowerCase();
        if (bdl.endsWith(".jar") || 
            bdl.endsWith(".zip")) inArchive = true;
        else inArchive = false;
        envs = new String[0];
        threads = new Vector();
        // The three config loaders must run first: they set loggerService, sessionStoreService,
        // the socket handler definitions, debug and security, all read below; loadLoggerConfig
        // also clears logger, so log calls print to the console until the new logger is installed.
        loadIwsConfig();
        loadSessionConfig();
        loadLoggerConfig();
        mimetypes = Utils.load(Constants.MIMETYPES_CONFIG_FILE);
        messages = Utils.load(Constants.MESSAGES_CONFIG_FILE);
        aliases = Utils.load(Constants.ALIASES_CONFIG_FILE);
        servlets = Utils.load(Constants.SERVLETS_CONFIG_FILE);
        servlet_contexts = Utils.load(Constants.SERVLET_CONTEXTS_CONFIG_FILE);
        hosts = Utils.load(Constants.HOSTS_CONFIG_FILE);
        locales = Utils.load(Constants.LOCALES_CONFIG_FILE);
        // Reads debug, which loadIwsConfig set; clears old debug files before any request can
        // write new ones.
        if (debug) initDebugLog();
        if (security)
        {
            resources = Utils.load(Constants.RESOURCES_CONFIG_FILE);
            realms = Utils.load(Constants.REALMS_CONFIG_FILE);
        }
        envs = Utils.loadEnv();
        loadConnectionPools();
        // Each service definition has the form class or class?params; the text before the first
        // '?' is the class name and the rest is decoded into parameters, so "a.B?x=1" loads a.B
        // with parameters decoded from "x=1".
        int qp = iws.loggerService.indexOf('?');
        String cn;
        Hashtable p;
        if (qp == -1)
        {
            cn = iws.loggerService;
            p = new Hashtable();
        }
        else
        {
            cn = iws.loggerService.substring(0, qp);
            p = Utils.decodeParameters(iws.loggerService.substring(qp + 1));
        }
        // Class.forName plus newInstance needs a public no-argument constructor; any failure
        // propagates and aborts init. The field is set only after init(p) succeeds.
        Logger logger = (Logger)Class.forName(cn).newInstance();
        logger.init(p);
        iws.logger = logger;
        // A daemon thread, so it never keeps the JVM alive after the last ordinary thread ends.
        if (iws.logger.interval > 0)
        {
            Thread t = new Thread(iws.logger);
            t.setDaemon(true);
            t.start();
        }
        qp = iws.sessionStoreService.indexOf('?');
        if (qp == -1)
        {
            cn = iws.sessionStoreService;
            p = new Hashtable();
        }
        else
        {
            cn = iws.sessionStoreService.substring(0, qp);
            p = Utils.decodeParameters(iws.sessionStoreService.substring(qp + 1));
        }
        SessionStore store = (SessionStore)Class.forName(cn).newInstance();
        store.init(p);
        sessionStore = store;
        // sessionStoreInterval is -1 when disabled, so no background thread is started then.
        if (sessionStoreInterval > 0)
        {
            Thread t = new Thread(sessionStore);
            t.setDaemon(true);
            t.start();
        }
        messagesTemplate = Utils.getItem(Constants.MESSAGES_TEMPLATE);
        // Starting with actualConnections equal to connections and usedConnections at 0 matches
        // the bookkeeping in run: the gap between them is the number of idle handlers.
        actualConnections = connections;
        usedConnections = 0;
        threadGroup = new ThreadGroup("RequestHandlers");
        RequestHandler h; 
        for (int i = 0; i < connections; ++i)
        {
            h = new RequestHandler();
            (new Thread(threadGroup, h)).start();
            threads.addElement(h);
        }
        // The plain handler is always created, even when ssl is on; the secure one exists only
        // when secure_socket_handler is configured.
        qp = iws.plain_socket_handler_def.indexOf('?');
        if (qp == -1)
        {
            cn = iws.plain_socket_handler_def;
            p = new Hashtable();
        }
        else
        {
            cn = iws.plain_socket_handler_def.substring(0, qp);
            p = Utils.decodeParameters(iws.plain_socket_handler_def.substring(qp + 1));
        }
        plain_socket_handler = (SocketHandler)Class.forName(cn).newInstance();
        plain_socket_handler.init(p);
        if (iws.secure_socket_handler_def != null)
        {
            qp = iws.secure_socket_handler_def.indexOf('?');
            if (qp == -1)
            {
                cn = iws.secure_socket_handler_def;
                p = new Hashtable();
            }
            else
            {
                cn = iws.secure_socket_handler_def.substring(0, qp);
                p = Utils.decodeParameters(iws.secure_socket_handler_def.substring(qp + 1));
            }
            secure_socket_handler = (SocketHandler)Class.forName(cn).newInstance();
            secure_socket_handler.init(p);
        }
        if (ssl)
        {
            // With ssl on, a missing secure handler aborts init before any socket is opened.
            if (secure_socket_handler == null) throw new Exception(
                local_strings.getLocalString("err.was_not_specified", "secure_socket_handler"));
            serverSocket = secure_socket_handler.getServerSocket(
                port, backlog, address);
        }
        else
        {
            serverSocket = plain_socket_handler.getServerSocket(
                port, backlog, address);
        }
        // Uses the local variable, which refers to the same object as iws.logger.
        logger.log(local_strings.getLocalString("msg.server_was_started"));
        // Set before preloading so that destroy still tears down servlet contexts if a preload
        // step throws.
        initialized = true;
        preloadServletList();
    }
    
    private static void loadConnectionPools() throws Exception 
    {
        // Each key is a pool name and each value a parameter string; driver and url are required,
        // init_size, max_size and timeout are optional, and any other parameter is passed on as a
        // connection property. The try covers one entry, so a bad entry is logged and skipped
        // while the rest are still created.
        Hashtable h = Utils.load(Constants.CONNECTION_POOLS_CONFIG_FILE);
        Enumeration e = h.keys();
        while (e.hasMoreElements()) try
        {
            String name = (String)e.nextElement();
            String value = (String)h.get(name);
            Hashtable p = Utils.decodeParameters(value);
            Object o = p.remove("driver");
            if (o == null) throw new Exception(local_strings.getLocalString("err.invalid_connection_pool_entry_was_not_specified", name, "driver"));
            // Parameters decode to String arrays; only the first value of each is used.
            String driver = ((String [])o)[0];
            o = p.remove("url");
            if (o == null) throw new Exception(local_strings.getLocalString("err.invalid_connection_pool_entry_was_not_specified", name, "url"));
            String url = ((String [])o)[0];
            int init_size, max_size;
            o = p.remove("init_size");
            if (o == null) init_size = Constants.DEFAULT_CONNECTION_POOL_SIZE;
            else
            {
                String s = ((String [])o)[0].trim();
                if (s.length() == 0) init_size = Constants.DEFAULT_CONNECTION_POOL_SIZE;
                else try
                {
                    init_size = Integer.parseInt(s);
                }
                catch (NumberFormatException x) { throw new Exception(
                    local_strings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", name, "init_size", s));
                }
            }
            o = p.remove("max_size");
            // Missing or blank max_size gives 20 connections.
            if (o == null) max_size = 20;
            else
            {
                String s = ((String [])o)[0].trim();
                if (s.length() == 0) max_size = 20;
                else try
                {
                    max_size = Integer.parseInt(s);
                }
                catch (NumberFormatException x) { throw new Exception(
                    local_strings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", name, "max_size", s));
                }
            }
            // Example: init_size 30 with max_size 20 raises max_size to 30.
            if (init_size > max_size) max_size = init_size;
            long timeout;
            o = p.remove("timeout");
            if (o == null) timeout = Constants.DEFAULT_CONNECTION_TIMEOUT;
            else
            {
                String s = ((String [])o)[0].trim();
                if (s.length() == 0) timeout = Constants.DEFAULT_CONNECTION_TIMEOUT;
                else try
                {
                    timeout = Integer.parseInt(s);
                }
                catch (NumberFormatException x) { throw new Exception(
                    local_strings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", name, "timeout", s));
                }
                // Minutes become milliseconds: 5 gives 5 * Constants.MINUTE; -1 is kept as is, and
                // 0 or other negative values become one minute.
                if (timeout != -1)
                {
                    if (timeout < 1) timeout = Constants.MINUTE;
                    else timeout *= Constants.MINUTE;
                }
            }
            Properties properties = new Properties();
            if (p.size() > 0)
            {
                Enumeration keys = p.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    properties.put(key, ((String [])p.get(key))[0]);
                }
            }
            ConnectionPoolManager.createConnectionPool(name, driver, url, properties, 
                init_size, max_size, timeout);
        }
        catch (Exception x) { log(x); }
        // A single monitor thread covers all pools; connection_pool_interval is -1 when disabled,
        // and the thread is a daemon.
        if (connection_pool_interval > 0)
        {
            Runnable r = new ConnectionPoolManager(connection_pool_interval);
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        }
    }
    
    private static boolean getBooleanProperty(Hashtable ht, String key, 
        boolean def)
    {
        // Only "y", in any case, is true; any other value present, such as "yes", "true" or " y"
        // with a space, is false; the default applies only when the key is absent.
        String s = (String)ht.get(key);
        if (s != null)
        {
            s = s.toLowerCase();
            if (s.equals("y")) return true;
            return false;
        }
        return def;
    }
    
    private static String getStringProperty(Hashtable ht, String key, 
        String def)
    {
        // A value that is blank after trimming counts as absent and gives the default.
        String s = (String)ht.get(key);
        if (s != null)
        {
            s = s.trim();
            if (s.length() > 0) return s;
        }
        return def;
    }
    
    /**
     * Missing or blank gives the default; a non-numeric value fails with a message naming the
     * config file, key and value, which aborts init.
     */
    private static int getIntProperty(Hashtable ht, String key,
        int def, String config) throws NumberFormatException
    {
        String s = (String)ht.get(key);
        if (s != null)
        {
            s = s.trim();
            if (s.length() > 0) try
            {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e)
            {
                throw new NumberFormatException(
                    local_strings.getLocalString("err.config_must_be_numeric", config, key, s));
            }
        }
        return def;
    }
    
    private static void loadIwsConfig() throws Exception, IOException 
    {
        Hashtable p = Utils.load(Constants.SERVER_CONFIG_FILE);
        default_pages = null;
        // Comma-separated list of page names, each trimmed; "index.html, index.htm" gives two
        // entries. The field stays null when the key is missing or the list is empty.
        String s = getStringProperty(p, "default", null);
        if (s != null)
        {
            int c = DString.dcount(s, ",");
            if (c > 0)
            {
                default_pages = new String[c];
                for (int i = 0; i < c; ++i)
                    default_pages[i] = DString.extract(s, ",", i).trim();
            }
        }
        shell = getBooleanProperty(p, "shell", false);
        displayDirectory = getBooleanProperty(p, "directory", false);
        dns_lookup = getBooleanProperty(p, "dns_lookup", false);
        remote_admin = getBooleanProperty(p, "remote_admin", true);
        security = getBooleanProperty(p, "security", true);
        ssl = getBooleanProperty(p, "ssl", false);
        servlet_chaining = getBooleanProperty(p, "servlet_chaining", false);
        debug = getBooleanProperty(p, "debug", false);
        multiline_request_headers = getBooleanProperty(p, 
            "multiline_request_headers", false);
        keepAlive = getBooleanProperty(p, "keep_alive", true);
        // Values below Constants.MIN_KEEP_ALIVE_TIMEOUT are raised to it, except -1, which stays
        // -1 in both fields; otherwise the seconds are scaled by Constants.SECOND.
        keepAliveTimeout = getIntProperty(p, "keep_alive_timeout", 15, 
            Constants.SERVER_CONFIG_FILE);
        if (keepAliveTimeout < Constants.MIN_KEEP_ALIVE_TIMEOUT && keepAliveTimeout != -1) 
            keepAliveTimeout = Constants.MIN_KEEP_ALIVE_TIMEOUT;
        if (keepAliveTimeout == -1) keepAliveTimeoutMillis = -1;
        else keepAliveTimeoutMillis = keepAliveTimeout * Constants.SECOND;
        // Below Constants.MIN_KEEP_ALIVE_REQUESTS is raised to it, except -1.
        keepAliveRequests = getIntProperty(p, "keep_alive_requests", 5,
            Constants.SERVER_CONFIG_FILE);
        if (keepAliveRequests < Constants.MIN_KEEP_ALIVE_REQUESTS && keepAliveRequests != -1) 
            keepAliveRequests = Constants.MIN_KEEP_ALIVE_REQUESTS;
        plain_socket_handler_def = getStringProperty(p, "plain_socket_handler",
            Constants.DEFAULT_PLAIN_SOCKET_HANDLER);
        secure_socket_handler_def = getStringProperty(p, "secure_socket_handler",
            null);
        // Configured in minutes and stored in milliseconds: the default 5 becomes 5 *
        // Constants.MINUTE, 0 or negatives other than -1 become one minute, and -1 disables the
        // monitor thread.
        connection_pool_interval = getIntProperty(p, "connection_pool_interval", 
            5, Constants.SERVER_CONFIG_FILE);
        if (connection_pool_interval < 1 && connection_pool_interval != -1)
            connection_pool_interval = Constants.MINUTE;
        else if (connection_pool_interval != -1)
            connection_pool_interval = connection_pool_interval * Constants.MINUTE;
        // 0 and -1 are kept as they are; any other value below Constants.MIN_TIMEOUT is raised to
        // it.
        timeout = getIntProperty(p, "timeout", Constants.DEFAULT_TIMEOUT, Constants.SERVER_CONFIG_FILE);
        if (timeout < Constants.MIN_TIMEOUT && 
            timeout != -1 && timeout != 0) timeout = Constants.MIN_TIMEOUT;
        port = getIntProperty(p, "port", Constants.DEFAULT_PORT, Constants.SERVER_CONFIG_FILE);
        // A port of 0 falls back to the default rather than an ephemeral port.
        if (port == 0) port = Constants.DEFAULT_PORT;
        connections = getIntProperty(p, "connections", Constants.DEFAULT_CONNECTIONS, Constants.SERVER_CONFIG_FILE);
        // The pool is never smaller than Constants.MIN_CONNECTIONS, and maxConnections defaults to
        // the pool size and is never below it.
        if (connections < Constants.MIN_CONNECTIONS) connections = Constants.MIN_CONNECTIONS;
        maxConnections = getIntProperty(p, "max_connections", connections,
            Constants.SERVER_CONFIG_FILE);
        if (maxConnections < connections) maxConnections = connections;
        backlog = getIntProperty(p, "backlog", Constants.DEFAULT_BACKLOG, Constants.SERVER_CONFIG_FILE);
        // A negative backlog is clamped to 0.
        if (backlog < 0) backlog = 0;
        max_request_header_length = getIntProperty(p, "max_request_header_length", 
            Constants.DEFAULT_REQUEST_HEADER_LENGTH, Constants.SERVER_CONFIG_FILE);
        // These MAX_ constants act as lower bounds: any value below them other than -1 is raised
        // to them; the same holds for the header count and content length below.
        if (max_request_header_length < Constants.MAX_REQUEST_HEADER_LENGTH && max_request_header_length != -1) 
            max_request_header_length = Constants.MAX_REQUEST_HEADER_LENGTH;
        max_request_header_count = getIntProperty(p, "max_request_header_count", 
            Constants.DEFAULT_REQUEST_HEADER_COUNT, Constants.SERVER_CONFIG_FILE);
        if (max_request_header_count < Constants.MAX_REQUEST_HEADER_COUNT && max_request_header_count != -1) 
            max_request_header_count = Constants.MAX_REQUEST_HEADER_COUNT;
        max_request_content_length = getIntProperty(p, "max_request_content_length", 
            Constants.DEFAULT_REQUEST_CONTENT_LENGTH, Constants.SERVER_CONFIG_FILE);
        if (max_request_content_length < Constants.MAX_REQUEST_CONTENT_LENGTH && max_request_content_length != -1) 
            max_request_content_length = Constants.MAX_REQUEST_CONTENT_LENGTH;
        // Seconds become milliseconds; a negative value other than -1 becomes
        // Constants.DEFAULT_SHUTDOWN_DELAY, used as is, without the multiplication.
        shutdown_delay = getIntProperty(p, "shutdown_delay", 60, 
            Constants.SERVER_CONFIG_FILE);
        // -1 means wait for all requests to finish on shutdown
        if (shutdown_delay != -1 && shutdown_delay < 0) shutdown_delay = Constants.DEFAULT_SHUTDOWN_DELAY;
        else if (shutdown_delay != -1) shutdown_delay = shutdown_delay * Constants.SECOND;
        // Missing credentials become empty strings, never null.
        adminID = getStringProperty(p, "username", "");
        adminPW = getStringProperty(p, "password", "");
        address = getStringProperty(p, "ip_address", null);
        // "*" is treated the same as leaving the address out.
        if (address != null && address.equals("*")) address = null;
        preloadServlets = getStringProperty(p, "preload_servlets", null);
        tempdir = getStringProperty(p, "tempdir", Constants.DEFAULT_TEMP_DIR);
        // Both work directories are resolved against the base directory when relative and created
        // if missing; a plain file at that path aborts init.
        tempdir = getWorkDirectory(tempdir);
        contextdir = getStringProperty(p, "contextdir", Constants.DEFAULT_CONTEXT_DIR);
        contextdir = getWorkDirectory(contextdir);
    }
    
    private static void loadLoggerConfig() throws Exception, IOException 
    {
        // Cleared so that log calls print to the console until initialize installs the new logger.
        logger = null;
        Hashtable p = Utils.load(Constants.LOGGER_CONFIG_FILE);
        logErrors = getBooleanProperty(p, "log_errors", true);
        logEvents = getBooleanProperty(p, "log_events", true);
        logAccess = getBooleanProperty(p, "log_access", true);
        loggerService = getStringProperty(p, "service", 
            Constants.DEFAULT_LOGGER);
        logger_ignore_exceptions = null;
        // Exception class names matched by ignoreException, one per comma-separated item, each
        // trimmed.
        String s = getStringProperty(p, "ignore_exceptions", null);
        if (s != null)
        {
            int c = DString.dcount(s, ",");
            if (c > 0)
            {
                logger_ignore_exceptions = new String[c];
                for (int i = 0; i < c; ++i)
                    logger_ignore_exceptions[i] = DString.extract(s, ",", 
                        i).trim();
            }
        }
    }

    private static void loadSessionConfig() throws Exception, IOException 
    {
        Hashtable p = Utils.load(Constants.SESSION_CONFIG_FILE);
        sessionStoreService = getStringProperty(p, "session_store", 
            Constants.DEFAULT_SESSION_STORE_SERVICE);
        sessionCheckIpAddress = getBooleanProperty(p, "check_ip_address", true);
        // Minutes become milliseconds with a floor of one minute, so 0 gives Constants.MINUTE; -1
        // is kept and disables the store's background thread.
        sessionStoreInterval = getIntProperty(p, "interval", 5, Constants.SESSION_CONFIG_FILE);
        if (sessionStoreInterval != -1)
        {
            sessionStoreInterval = sessionStoreInterval * Constants.MINUTE;
            if (sessionStoreInterval < Constants.MINUTE) 
                sessionStoreInterval = Constants.MINUTE;
        }
        // Same scaling as the interval: 30 gives 30 * Constants.MINUTE, values under one minute
        // are raised, and -1 is kept.
        sessionTimeout = getIntProperty(p, "timeout", 30, Constants.SESSION_CONFIG_FILE);
        if (sessionTimeout != -1)
        {
            sessionTimeout = sessionTimeout * Constants.MINUTE;
            if (sessionTimeout < Constants.MINUTE) 
                sessionTimeout = Constants.MINUTE;
        }
        // 1 = session id in the URL, 2 = session id in a cookie
        String s = getStringProperty(p, "source", Constants.DEFAULT_SESSION_SOURCE);
        // Only "url", in any case, selects URL sessions; any other value selects cookies.
        if (s.equalsIgnoreCase("url")) sessionSource = Constants.SESSION_SOURCE_URL;
        else sessionSource = Constants.SESSION_SOURCE_COOKIE;
        sessionName = getStringProperty(p, "name", Constants.DEFAULT_SESSION_ID);
        sessionComment = getStringProperty(p, "comment", null);
        sessionDomain = getStringProperty(p, "domain", null);
        sessionPath = getStringProperty(p, "path", null);
        // Read as configured, with no scaling or clamping.
        sessionMaxAge = getIntProperty(p, "max_age", Constants.DEFAULT_SESSION_MAX_AGE, Constants.SESSION_CONFIG_FILE);
        sessionSecure = getBooleanProperty(p, "secure", false);
    }
    
    private static void preloadServletList() throws Exception 
    {
        // Loads each comma-separated servlet into the root context; each name is trimmed, a
        // missing or failing servlet is logged, and the loop goes on with the next. The loop stops
        // when DString.extract returns null. Storing the root context here lets destroy reuse it.
        if (preloadServlets != null)
        {
            int i = 0;
            String s;
            servlet_context = ServletContextManager.getServletContext("/");
            while ((s = DString.extract(preloadServlets, ",", i ++)) != null)
            {
                s = s.trim();
                try
                {
                    if (ServletManager.loadServlet(servlet_context, s) == null) log(
                        local_strings.getLocalString("err.was_not_found", "Servlet", s));
                }
                catch (Exception x) { log(x, local_strings.getLocalString("err.unable_to_load", "Servlet", s)); }
            }
        }
    }

    /**
     * Get the server version
     * @return Server version string - same as {@link #getLogo()} return value
     * minus the name.
     */
    public static String getServerVersion() 
    {
        // Version, date and release text joined by single spaces.
        return SERVER_VERSION + " " + SERVER_DATE + " " + SERVER_RELEASE;
    }
    
    /**
     * Get the server logo - a one line statement usually used to identify the
     * server when needed.
     * @return Server logo - the server name followed by the server version.
     */
    protected static String getLogo() 
    {
        return SERVER_NAME + " " + getServerVersion();
    }
    
    /**
     * Get the MIME type for the specified path.
     * @return MIME type derived from the specified path.
     */
    public static String getMimeType(String path) 
    {
        // The key is the text from the last dot, lower-cased, so "/img/Photo.JPG" looks up ".jpg";
        // the last dot may sit in a folder name, as in "dir.v1/readme" giving ".v1/readme". With
        // no match or no dot the "*" entry is used, and null is returned if that is missing too.
        String s = null;
        int i = path.lastIndexOf('.');
        if (i != -1) s = (String)mimetypes.get(path.substring(i).toLowerCase());
        if (s == null) s = (String)mimetypes.get("*");
        return s;
    }
    
    /**
     * Get the base directory for the server.
     * @return Base directory for the server - directory that contains config.
     */
    public static String getBaseDirectory() 
    {
        // For an archive base the parent folder is returned, or the root separator when the path
        // holds no separator.
        if (inArchive)
        {
            int i = basedir.lastIndexOf(File.separatorChar);
            if (i == -1) return File.separator;
            else return basedir.substring(0, i);
        }
        else return basedir;
    }
    
    /**
     * Get the start time for the server (see {@link java.util.Date}).
     * @return Start time in <code>System.currentTimeMillis()</code> format.
     */
    public static long getStartTime() 
    {
        return start_time;
    }

    /**
     * Get a working directory, returns working directory given a configuration
     * value - creates the specified directory if it does not exist.
     * @param cdir Configuration value - probably derived from a configuration
     * file value - absolute or relative path (relative to the server base
     * directory as returned by {@link #getBaseDirectory()}).
     * @return Absolute normalized path to a existing directory - see 
     * {@link File#getCanonicalPath()}.
     * @throws IOException if the proposed directory already exists, but is a 
     * file.
     */
    public static String getWorkDirectory(String cdir) throws IOException 
    {
        // Relative values are normalized and appended to getBaseDirectory, so an archive base
        // resolves against the folder holding the archive.
        if (Utils.isAbsolute(cdir)) cdir = Utils.normalizePath(cdir);
        else
        {
            cdir = Utils.normalizeURI(cdir);
            cdir = Utils.concatPaths(getBaseDirectory(), cdir);
        }
        File f = new File(cdir);
        if (f.exists()) 
        {
            if (!f.isDirectory()) throw new IOException(
                local_strings.getLocalString("err.path_is_not_a_directory", cdir));
        }
        else f.mkdirs();
        return f.getCanonicalPath();
    }

    /**
     * Shutdown requested status.
     * @return true if the server has been requested, or is in the process, of
     * shutting down.
     */
    public static boolean shutdown() 
    {
        // Also true after destroy has run, since destroy sets the flag.
        return shutdown;
    }

    /**
     * Get the shutdown code, this is the code passed to System#exit(int) when 
     * the stand-alone process is set.  The code is initialized to 0 for stand
     * alone process and embedded process, but can be modified prior to shutdown
     * using {@link #shutdown(int code)} to alter the passed code.
     * @return The code of the value specified via the shutdown(int code), or
     * 0 if none was specified.
     */
    public static int getShutdownCode()
    {
        // Reset to Constants.STOP by each initialize.
        return shutdownCode;
    }
    
    protected final synchronized static void initDebugLog() throws IOException 
    {
        // Creates the debug folder if needed and deletes every entry in it at startup; File.delete
        // results are ignored, so subfolders that are not empty stay.
        debug_log_basedir = new File(getWorkDirectory(Constants.DEBUG_LOG_BASEDIR));
        String [] sa = debug_log_basedir.list();
        int l = sa.length;
        for (int i = 0; i < l; ++i) 
            (new File(debug_log_basedir, sa[i])).delete();
    }
    
    protected final synchronized static BufferedOutputStream openDebugLog(
        String s, long i) throws IOException 
    {
        // File name is prefix, number, then ".dbg": ("req", 12) gives req12.dbg. initDebugLog must
        // have run first to set the folder, and the caller owns and must close the returned
        // stream.
        StringBuffer sb = new StringBuffer(s); sb.append(i);
        sb.append(".dbg");
        File f = new File(debug_log_basedir, sb.toString());
        return new BufferedOutputStream(new FileOutputStream(f));
    }
    
    protected static boolean ignoreException(Throwable x) 
    {
        // Compares the exact runtime class name, ignoring case, so a subclass of a listed
        // exception does not match; with no list, nothing is ignored.
        if (logger_ignore_exceptions != null)
        {
            String cn = x.getClass().getName();
            int l = logger_ignore_exceptions.length;
            for (int i = 0; i < l; ++i)
                if (cn.equalsIgnoreCase(logger_ignore_exceptions[i])) 
                    return true;
        }
        return false;
    }
}
