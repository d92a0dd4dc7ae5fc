/*
 * Writes three dbpools.ini entries, only one of them valid, and starts the server while capturing
 * System.err. It checks that each bad entry is reported by name, and that the valid pool's
 * connections show up as H2 sessions until stop.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * config/dbpools.ini opens its pools at start, a bad line is logged and skipped, and the
 * pools are closed at shutdown.
 */
public class ConnectionPoolTest extends TestServer {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the test's own
     * connection sees the pool's sessions.
     */
    private static final String URL = "jdbc:h2:mem:pools;DB_CLOSE_DELAY=-1";

    @Test
    public void poolsOpenAtStartAndCloseAtShutdown() throws Exception {
        site("pools");
        // Each entry is a name, then settings in query-string form; a_nourl lacks url and
        // c_badsize has a non-numeric init_size.
        config("dbpools.ini", "a_nourl=driver=org.h2.Driver&init_size=2");
        config("dbpools.ini", "b_pool=driver=org.h2.Driver&url=" + URL + "&init_size=3&max_size=5&timeout=30");
        config("dbpools.ini", "c_badsize=driver=org.h2.Driver&url=" + URL + "&init_size=many");

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            start();
        } finally {
            System.setErr(err);
        }
        String log = captured.toString();
        assertTrue(log, log.indexOf("Invalid connection pool entry a_nourl: url was not specified.") != -1);
        assertTrue(log, log.indexOf("Invalid connection pool entry c_badsize: the value of init_size must be numeric") != -1);

        Connection check = DriverManager.getConnection(URL);
        try {
            // Three pooled connections from init_size=3, plus this test's own. After stop, only
            // the test's connection remains.
            assertEquals(3 + 1, sessions(check));
            stop();
            assertEquals(1, sessions(check));
        } finally {
            check.close();
        }
    }

    private static int sessions(Connection c) throws Exception {
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        return rs.getInt(1);
    }
}
