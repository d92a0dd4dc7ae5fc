/*
 * Stand-in for NetWare's secure client socket factory, which cannot be had. It keeps the
 * properties it is given and hands the sockets on to the JDK's default SSL socket factory.
 */
package com.novell.service.security.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

public class SecureSocketFactory {

    private Properties properties = new Properties();

    public static SecureSocketFactory getDefault() {
        return new SecureSocketFactory();
    }

    public void setSocketProperty(String key, String value) {
        properties.put(key, value);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return SSLSocketFactory.getDefault().createSocket(host, port);
    }
}
