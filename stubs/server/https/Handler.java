/*
 * Stand-in setting for the app's server: with -Djava.protocol.handler.pkgs=server (surefire's
 * argLine), the JVM opens every https URL through this handler, which opens the same path as http
 * on the loopback port that the running server.RootChakraServer published.
 */
package server.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import server.RootChakraServer;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        int port = Integer.getInteger(RootChakraServer.PORT_PROPERTY);
        return new URL("http", InetAddress.getLoopbackAddress().getHostName(), port, url.getFile()).openConnection();
    }
}
