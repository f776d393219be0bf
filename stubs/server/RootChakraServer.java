/*
 * Stand-in for the app's server (the host of the audio URLs in handler.Audios), which can't be had
 * here. It listens on this machine's loopback at an ephemeral port, which it publishes as the
 * system property rootchakra.server.port for server.https.Handler. A GET of /rootchakra/<name>
 * answers the bytes of stubs/rootchakra/<name>, or 404; a POST of /rootchakra/register decodes its
 * form and keeps it in registrations.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class RootChakraServer {

    public static final String PORT_PROPERTY = "rootchakra.server.port";
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    /** Pause after each KB sent, for a download slow enough to be cancelled. */
    public volatile int pauseMillisPerKilobyte = 0;
    private final File folder = new File("stubs/rootchakra");
    private final HttpServer http;

    public RootChakraServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/rootchakra/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(http.getAddress().getPort()));
    }

    public byte[] file(String name) throws IOException {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/rootchakra/".length());
        File file = new File(folder, name);
        if (exchange.getRequestMethod().equals("POST") && name.equals("register")) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            registrations.add(form);
            exchange.sendResponseHeaders(200, -1);
        } else if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
            byte[] bytes = file(name);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream body = exchange.getResponseBody();
            try {
                for (int sent = 0; sent < bytes.length; sent += 1024) {
                    body.write(bytes, sent, Math.min(1024, bytes.length - sent));
                    body.flush();
                    Thread.sleep(pauseMillisPerKilobyte);
                }
            } catch (InterruptedException | IOException e) {
                // the app closed the connection, as a cancelled download does
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    public void stop() {
        http.stop(0);
    }
}
