/*
 * Stand-in for the share server (test and manual runs only; it is not part of the MIDlet).
 *
 * A small HTTP server on localhost that takes the passage form's multipart/form-data POST
 * (PassageForm posts to AppConfig.shareUrl, http://localhost:8585/share), appends every part to a
 * file as a line "<name>=<value>" (the value as sent, new lines included), after a line
 * "--- request <path>", and answers 200 with a short text body.
 *
 * Manual run: java share.ShareServer [port [file]]   (port 8585 and target/share-received.txt by default)
 */
package share;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ShareServer {

    private final int port;
    private final File out;
    private HttpServer server;

    public ShareServer(int port, String outFile) {
        this.port = port;
        this.out = new File(outFile);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
            String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each part follows a CRLF and the delimiter; the part after the last delimiter is "--".
            String[] parts = body.split(Pattern.quote("\r\n--" + boundary));
            int count = 0;
            synchronized (ShareServer.class) {
                out.getAbsoluteFile().getParentFile().mkdirs();
                try (Writer w = new OutputStreamWriter(new FileOutputStream(out, true), StandardCharsets.UTF_8)) {
                    w.write("--- request " + exchange.getRequestURI().getPath() + "\n");
                    for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++, count++) {
                        int headerEnd = parts[i].indexOf("\r\n\r\n");
                        int name = parts[i].indexOf("name=\"") + "name=\"".length();
                        w.write(parts[i].substring(name, parts[i].indexOf('"', name)) + "="
                                + parts[i].substring(headerEnd + 4) + "\n");
                    }
                }
            }
            byte[] answer = ("received " + count + " parts\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8585;
        ShareServer s = new ShareServer(port, args.length > 1 ? args[1] : "target/share-received.txt");
        s.start();
        System.out.println("share server on http://localhost:" + port + "/ writing to " + s.out.getAbsolutePath());
    }
}
