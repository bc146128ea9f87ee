/*
 * Stand-in for the share server (test and manual runs only; it is not part of the MIDlet).
 *
 * A small HTTP server on localhost that takes the passage form's multipart/form-data POST
 * (MainCanvas posts to AppConfig.shareUrl, http://localhost:8585/share), appends every part to a
 * file (constructor/main argument, else system property "share.out", default
 * target/share-received.txt) as a line "<name>=<value>" (the value as sent, new lines included),
 * after a line "--- request <path>", and answers 200 with a short text body.
 *
 * Manual run: java share.ShareServer [port [file]]   (port 8585 by default; 0 picks a free one)
 */
package share;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ShareServer {

    public static final int DEFAULT_PORT = 8585;

    private final int port;
    private final File out;
    private HttpServer server;

    public ShareServer() {
        this(DEFAULT_PORT);
    }

    public ShareServer(int port) {
        this(port, System.getProperty("share.out", "target/share-received.txt"));
    }

    public ShareServer(int port, String outFile) {
        this.port = port;
        this.out = new File(outFile);
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port actually bound (useful when started with port 0). */
    public synchronized int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    public File getOutFile() {
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status;
            String answer;
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                status = 405;
                answer = "POST only\n";
            } else {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String boundary = boundaryOf(type);
                if (boundary == null) {
                    status = 400;
                    answer = "multipart/form-data expected\n";
                } else {
                    List<String[]> parts = parse(readAll(exchange.getRequestBody()), boundary);
                    record(exchange.getRequestURI().getPath(), parts);
                    status = 200;
                    answer = "received " + parts.size() + " parts\n";
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /** Splits the body at the boundary; returns {name, value} per part (values read as UTF-8). */
    static List<String[]> parse(byte[] body, String boundary) {
        List<String[]> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            // the CRLF before the delimiter belongs to the delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int valueStart;
            if (headerEnd >= 0 && headerEnd <= end) {
                valueStart = headerEnd + 4;
            } else {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                valueStart = headerEnd + 2;
            }
            if (headerEnd >= 0 && valueStart <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                String value = new String(body, valueStart, end - valueStart, StandardCharsets.UTF_8);
                parts.add(new String[] {nameOf(headers), value});
            }
            pos = next;
        }
        return parts;
    }

    private static String nameOf(String headers) {
        for (String line : headers.split("\r?\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                int i = line.indexOf("name=\"");
                if (i >= 0) {
                    int j = line.indexOf('"', i + 6);
                    if (j > i) {
                        return line.substring(i + 6, j);
                    }
                }
            }
        }
        return "";
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void record(String path, List<String[]> parts) throws IOException {
        synchronized (ShareServer.class) {
            File parent = out.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(out, true), StandardCharsets.UTF_8)) {
                w.write("--- request " + path + "\n");
                for (String[] part : parts) {
                    w.write(part[0] + "=" + part[1] + "\n");
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ShareServer s = args.length > 1 ? new ShareServer(port, args[1]) : new ShareServer(port);
        s.start();
        System.out.println("share server on http://localhost:" + s.getPort() + "/ writing to " + s.getOutFile().getAbsolutePath());
    }
}
