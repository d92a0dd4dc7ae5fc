/*
 * Stand-in for NetWare's secure server socket factory, which cannot be had. It keeps the
 * properties it is given and hands the sockets on to the JDK's default SSL server socket
 * factory (configured with the javax.net.ssl.keyStore system properties).
 */
package com.novell.service.security.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

public class SecureServerSocketFactory {

    private Properties properties = new Properties();

    public static SecureServerSocketFactory getDefault() {
        return new SecureServerSocketFactory();
    }

    public void setServerSocketProperty(String key, String value) {
        properties.put(key, value);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
    }
}
