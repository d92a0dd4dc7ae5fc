/*
 * Starts one server for the class with two guarded paths: /private/ belongs to the users realm and
 * /lan/ to the lan realm. lan is a FileRealm whose computers file lists the allowed address
 * ranges, and users, passwords and groups come from users.ini and groups.ini. The tests send Basic
 * credentials built by auth. They expect 401 with a realm challenge for a missing or wrong
 * password or an unknown user, and 200 with the user, auth type and roles for the right password.
 * They expect 403 when the client address falls outside the lan range.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import stec.net.Codecs;

/**
 * Paths of resources.ini are guarded by their realm with HTTP Basic authentication.
 */
public class SecurityTest extends TestServer {

    @BeforeClass
    public static void startServer() throws Exception {
        site("security");
        config("servlets.ini", "who=stec.iws.WhoServlet");
        config("aliases.ini", "/private/who=servlet:who");
        config("resources.ini", "/private/=users");
        config("resources.ini", "/lan/=lan");
        config("realms.ini", "lan=stec.iws.FileRealm?computers=./config/lan.ini");
        config("users.ini", "alice=secret");
        config("users.ini", "bob=builder");
        config("groups.ini", "staff=carol, alice");
        config("lan.ini", "office=10.0.0.1-10.0.0.255");
        write("wwwroot/private/a.txt", "private", false);
        write("wwwroot/lan/a.txt", "lan", false);
        start();
    }

    private static String auth(String credentials) {
        // Basic credentials are user:password in base64; the header line carries its own CRLF so
        // it can be appended to a request as is.
        return "Authorization: Basic " + Codecs.base64Encode(credentials) + "\r\n";
    }

    @Test
    public void withoutTheRightPasswordTheAnswerIs401() throws Exception {
        String r = get("/private/a.txt");
        assertEquals("HTTP/1.1 401 Unauthorized", status(r));
        assertEquals("Basic realm=\"users\"", header(r, "WWW-Authenticate"));
        r = get("/private/a.txt", auth("alice:wrong"));
        assertEquals("HTTP/1.1 401 Unauthorized", status(r));
        assertEquals("HTTP/1.1 401 Unauthorized", status(get("/private/a.txt", auth("nobody:secret"))));
    }

    @Test
    public void theRightPasswordLetsTheUserIn() throws Exception {
        assertEquals("private", body(get("/private/a.txt", auth("alice:secret"))));
        String r = get("/private/who", auth("alice:secret"));
        assertEquals("HTTP/1.1 200 OK", status(r));
        // staff is true only for the user listed in group staff. No admins group is configured, so
        // admins is false for both users.
        assertEquals("user=alice type=Basic staff=true admins=false principal=alice", body(r));
        assertEquals("user=bob type=Basic staff=false admins=false principal=bob", body(get("/private/who", auth("bob:builder"))));
    }

    @Test
    public void aComputerOutsideTheRangesIs403() throws Exception {
        assertEquals("HTTP/1.1 403 Forbidden", status(get("/lan/a.txt", auth("alice:secret"))));
    }

    @Test
    public void anUnprotectedPathNeedsNothing() throws Exception {
        assertEquals("HTTP/1.1 200 OK", status(get("/index.html")));
    }
}
