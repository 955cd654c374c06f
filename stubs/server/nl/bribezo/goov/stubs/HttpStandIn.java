/*
 * The HTTP/1.1 server under the stand-ins: one request a connection, headers sent with the case
 * they are given (the JDK's own server changes "X-Sync" into "X-sync", which the app's
 * case-sensitive header lookup would miss). Requests in proxy form (absolute URI) are served too.
 */
package nl.bribezo.goov.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class HttpStandIn {

    public interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    public static class Exchange {
        public String method;
        public URI uri;
        public final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public InputStream body;
        public final Map<String, String> responseHeaders = new LinkedHashMap<>();
        private final OutputStream out;

        Exchange(OutputStream out) {
            this.out = out;
        }

        public void respond(int code, byte[] bytes) throws IOException {
            // The reason phrase is "OK" below 300 and "Error" from 300 up, not each code's
            // standard phrase, such as "Not Found" for 404.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code < 300 ? " OK" : " Error").append("\r\n");
            responseHeaders.put("Content-Length", String.valueOf(bytes.length));
            responseHeaders.put("Connection", "close");
            for (Map.Entry<String, String> h : responseHeaders.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        }
    }

    private final ServerSocket socket;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final Thread accept = new Thread(this::accept, "stand-in accept");

    public HttpStandIn(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        accept.setDaemon(true);
        accept.start();
    }

    /** Requests whose path starts with the prefix go to the handler; the longest prefix wins. */
    public void handle(String prefix, Handler handler) {
        handlers.put(prefix, handler);
    }

    /** Returns once the port is free: the JDK lets go of it when the accept thread has left accept(). */
    public void stop() throws IOException {
        socket.close();
        try {
            accept.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread t = new Thread(() -> serve(connection), "stand-in request");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket c = connection; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            Exchange ex = new Exchange(out);
            String[] request = line(in).split(" ");
            ex.method = request[0];
            ex.uri = URI.create(request[1]);
            for (String header; !(header = line(in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                ex.requestHeaders.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            // Only a Content-Length body is read; a chunked body, which HTTP/1.1 servers must
            // accept, arrives here as an empty body.
            int length = Integer.parseInt(ex.requestHeaders.getOrDefault("Content-Length", "0"));
            ex.body = new java.io.ByteArrayInputStream(in.readNBytes(length));
            String path = ex.uri.getPath(), best = null;
            for (String prefix : handlers.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
            }
            // With no matching prefix the handler is null, so the request is only logged as failed
            // and the connection closes without an answer, where the JDK's server answers 404.
            handlers.get(best).handle(ex);
        } catch (IOException | RuntimeException e) {
            StandInServer.log("request failed: " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
