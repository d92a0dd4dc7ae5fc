package stec.iws;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * PlainSocketHandler is a SocketHandler that creates plain vanilla sockets.
 */

public class PlainSocketHandler extends SocketHandler {

    /**
     * Create a new instance of a plain vanilla server socket
     */

    public ServerSocket getServerSocket(int port, int backlog, String bindAddress) throws Exception {
        // Create the instance of ServerSocket
        if (bindAddress == null) {
            // With no bind address, the socket accepts connections on all local addresses.
            return new ServerSocket(port, backlog);
        }
        // bindAddress may be a host name or a literal IP address.
        return new ServerSocket(port, backlog, InetAddress.getByName(bindAddress));
    }

    /**
     * Create a plain vanilla socket connected to the specified host and port.
     */

    public Socket getSocket(String host, int port) throws Exception {
        // Create the instance of Socket
        return new Socket(host, port);
    }

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Corp. All rights reserved.";
}
