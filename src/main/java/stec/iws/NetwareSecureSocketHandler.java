package stec.iws;

import com.novell.service.security.net.SecureServerSocketFactory;
import com.novell.service.security.net.SecureSocketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * NetwareSecureSocketHandler is a SocketHandler that creates secure
 * sockets using the Novell secure socket factories.
 *
 * The optional "server_properties" and "client_properties" parameters name
 * property files whose entries are set on the server and client socket
 * factories respectively.
 */

public class NetwareSecureSocketHandler extends SocketHandler {

    // No constructor necessary.

    /** Create a new secure server socket using the default SecureServerSocketFactory. */
    public ServerSocket getServerSocket(int port, int backlog, String ipaddr) throws Exception {
        // Get the default secure server socket factory
        SecureServerSocketFactory factory = SecureServerSocketFactory.getDefault();
        // Load & set up server properties in the SecureServerSocketFactory
        String[] parms = (String[])this.parameters.get("server_properties");
        // Only the first value of the parameter is used as the property file. Its entries are
        // applied to the factory on every call, before the socket is created.
        if (parms != null) {
            Hashtable config = Utils.load(parms[0]);
            Enumeration keys = config.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                factory.setServerSocketProperty(key, (String)config.get(key));
            }
        }
        // Create the instance of SecureServerSocket
        if (ipaddr == null) {
            return factory.createServerSocket(port, backlog);
        }
        else {
            return factory.createServerSocket(port, backlog, InetAddress.getByName(ipaddr));
        }
    }

    /** Create a new outbound secure socket using the default SecureSocketFactory. */
    public Socket getSocket(String host, int port) throws Exception {
        SecureSocketFactory factory = SecureSocketFactory.getDefault();
        // Load & set up client properties in the SecureSocketFactory
        String[] parms = (String[])this.parameters.get("client_properties");
        // Same handling as server_properties, but applied to the client factory for each outbound
        // socket.
        if (parms != null) {
            Hashtable config = Utils.load(parms[0]);
            Enumeration keys = config.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                factory.setSocketProperty(key, (String)config.get(key));
            }
        }
        // Create the instance of SecureSocket
        return factory.createSocket(host, port);
    }

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Corp. All rights reserved.";
}
