/*
 * Builds SSL server sockets from keystore settings in a config file, and client sockets from the
 * default SSL factory. getServerSocket checks the Java version, calls loadConfig to fill the
 * fields, registers the configured security provider, loads the keystore and creates the socket
 * from an SSLContext holding those keys.
 */
package stec.iws;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;

import stec.lang.DString;

public class JsseSecureSocketHandler extends SocketHandler {

  private boolean clientAuth;
  private String protocol;
  private String keyAlgorithm;
  private String keystoreFile;
  private String keystoreType;
  private String keystorePassword;
  private String providerClass;
  private String[] cipherSuites;
  private String[] unusedSuites;

  public ServerSocket getServerSocket(int port, int backlog, String bindAddress) throws Exception {
    checkJavaVersion();
    loadConfig();
    // Add the SSL provider
    Security.addProvider((Provider)Class.forName(providerClass).newInstance());
    KeyStore keyStore = KeyStore.getInstance(keystoreType);
    keyStore.load(new FileInputStream(keystoreFile), keystorePassword.toCharArray());
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyAlgorithm);
    // The keystore password also unlocks the private keys inside it.
    keyManagerFactory.init(keyStore, keystorePassword.toCharArray());
    SSLContext sslContext = SSLContext.getInstance(protocol);
    // Only key managers are supplied, so the null trust managers and null random source leave
    // SSLContext to use its defaults.
    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
    ServerSocketFactory serverSocketFactory = sslContext.getServerSocketFactory();

    ServerSocket serverSocket = null;
    // A null bindAddress listens on all local addresses.
    if (bindAddress == null)
      serverSocket = serverSocketFactory.createServerSocket(port, backlog);
    else
      serverSocket = serverSocketFactory.createServerSocket(port, backlog, InetAddress.getByName(bindAddress));

    // Without a cipher_suites setting, the factory's default suites stay enabled.
    SSLServerSocket sslServerSocket = (SSLServerSocket)serverSocket;
    // Limit default suites to those specified
    if (cipherSuites != null)
      sslServerSocket.setEnabledCipherSuites(cipherSuites);

    // Require client authentication if configured
    sslServerSocket.setNeedClientAuth(clientAuth);

    return sslServerSocket;
  }

  /**
   * Resets every keystore field to its default on each call, then overrides each from the config
   * file. Unlike the session settings, these values are plain Strings.
   */
  private void loadConfig() throws Exception {
    // Set defaults
    this.clientAuth		= false;
    this.protocol		= Constants.DEFAULT_KEYSTORE_PROTOCOL;
    this.keyAlgorithm		= Constants.DEFAULT_KEYSTORE_KEY_ALGORITHM;
    this.keystoreFile		= Constants.DEFAULT_KEYSTORE_FILE;
    this.keystoreType		= Constants.DEFAULT_KEYSTORE_TYPE;
    this.keystorePassword	= Constants.DEFAULT_KEYSTORE_PASSWORD;
    this.providerClass		= Constants.DEFAULT_KEYSTORE_PROVIDER_CLASSFILE;
    // Override defaults with config file 
    Hashtable settings = Utils.load(Constants.KEYSTORE_CONFIG_FILE);
    // Set the SSL protocol
    Object value = settings.get("protocol");
    if (value != null)
      this.protocol	= (String)value;
    // Set the key algorithm
    value = settings.get("key_algorithm");
    if (value != null)
      this.keyAlgorithm	= (String)value;
    // Determine whether to authenticate the client
    value = settings.get("authenticate_client");
    if (value != null) {
      if(((String)value).equalsIgnoreCase("y"))
        this.clientAuth = true;
      else
        this.clientAuth = false;
    }
    // Set the keystore file
    value = settings.get("keystore_file");
    if (value != null)
      this.keystoreFile	= (String)value;
    // A relative keystore path is normalized, loses a leading '.', and is then joined to
    // iws.getBaseDirectory().
    if (! Utils.isAbsolute(this.keystoreFile)) {
      this.keystoreFile	= Utils.normalizeURI(this.keystoreFile);
      if (this.keystoreFile.charAt(0) == '.')
        this.keystoreFile = this.keystoreFile.substring(1);
      this.keystoreFile = Utils.concatURIs(iws.getBaseDirectory(), this.keystoreFile);
    }
    // Set the keystore type
    value = settings.get("keystore_type");
    if (value != null)
      this.keystoreType = (String)value;
    // Set the keystore password
    value = settings.get("keystore_password");
    if (value != null)
      this.keystorePassword = (String)value;
    // Set the SSL classfile
    value = settings.get("provider_classfile");
    if (value != null)
      this.providerClass = (String)value;
    // Set the SSL cipher suites
    value = settings.get("cipher_suites");
    if (value != null) {
      value = ((String)value).trim();
      // cipher_suites is a comma-separated list, and each extracted piece is trimmed. A count of 0
      // leaves cipherSuites as it was.
      int count = DString.dcount((String)value, ",");
      if (count > 0) {
        cipherSuites = new String[count];
        for (int i = 0; i < count; i++)
          cipherSuites[i] = DString.extract((String)value, ",", i).trim();
      }
    }
  }

  // Return a client socket configured for SSL connections
  public Socket getSocket(String remoteServer, int port) throws Exception {
    checkJavaVersion();
    // Uses the JVM default factory, so none of the keystore settings apply to client sockets.
    SSLSocketFactory socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    return socketFactory.createSocket(remoteServer, port);
  }

  // SSL needs Java 1.2 or later
  private void checkJavaVersion() throws Exception {
    String version = System.getProperty("java.version");
    // "1.1.8" fails because its third character is below '2', while "1.3.1" passes, as does any
    // version string whose second character is not '.'.
    if (version.charAt(0) == '1' && version.charAt(1) == '.' && version.charAt(2) < '2')
      throw new Exception(iws.local_strings.getLocalString("err.ssl_requires_java_version"));
  }
}
