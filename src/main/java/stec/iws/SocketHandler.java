/*
 * Base for pluggable socket factories: init stores a parameter table that getParamters returns,
 * destroy does nothing by default, and subclasses supply a ServerSocket for a port, backlog and
 * address and a Socket for an address and port.
 */
package stec.iws;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public abstract class SocketHandler {
  private static final String COPYRIGHT =
      "Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

  Hashtable parameters;

  public Hashtable getParamters() {
    return parameters;
  }

  public void init(Hashtable p) throws Exception {
      parameters = p;
  }

  public void destroy() {
  }

  public abstract ServerSocket getServerSocket(int port, int backlog,
                                               String address) throws Exception;

  public abstract Socket getSocket(String address, int port) throws Exception;
}
