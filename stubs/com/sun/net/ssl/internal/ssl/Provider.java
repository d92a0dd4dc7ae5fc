/*
 * Stand-in for the old JSSE provider class that JsseSecureSocketHandler installs by default.
 * Today's JDK has TLS built in, so this provider adds nothing: the JDK's own provider does the work.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        // This stub registers no services under the name OldJSSE. The JDK class it imitates is the
        // SunJSSE provider, which registers the SSL implementations.
        super("OldJSSE", 1.0, "Stand-in for the old JSSE provider; the JDK's own TLS provider does the work");
    }
}
