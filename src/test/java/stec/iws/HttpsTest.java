/*
 * Checks HTTPS end to end. keytool from the running JDK creates a PKCS12 keystore with a
 * self-signed RSA key for CN=localhost at config/keystore.db, and the server starts with ssl=y. A
 * TLS client that trusts exactly that keystore then fetches index.html and expects 200 with the
 * site's It works page.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * ssl=y serves HTTPS through JsseSecureSocketHandler with the keystore of keystore.ini.
 */
public class HttpsTest extends TestServer {

    @Test
    public void servesOverTls() throws Exception {
        site("https");
        File keystore = new File(dir, "config/keystore.db");
        Process p = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "iws", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "password" })
                .redirectErrorStream(true).start();
        // The output is drained before waitFor so that a full pipe cannot block keytool; exit code
        // 0 means the keystore was written.
        read(p.getInputStream());
        assertEquals(0, p.waitFor());
        config("iws.ini", "ssl=y");
        start();
        try {
            // Loads the same keystore as the trust store, so the self-signed certificate is
            // accepted without any default authority.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(new FileInputStream(keystore), "password".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers and the default random source are used, since the client only needs
            // to trust the server.
            context.init(null, tmf.getTrustManagers(), null);
            SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
            s.getOutputStream().write("GET /index.html HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes());
            String r = read(s.getInputStream());
            s.close();
            assertEquals("HTTP/1.1 200 OK", status(r));
            assertTrue(body(r).indexOf("It works") != -1);
        } finally {
            stop();
        }
    }
}
