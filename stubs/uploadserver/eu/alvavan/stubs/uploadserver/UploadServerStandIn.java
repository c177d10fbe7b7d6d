package eu.alvavan.stubs.uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.ChunkRegistry;
import eu.alvavan.common.datetime.JavaDateType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for the measurement server's chunk file import, which the app's upload
 * (ChunkUploadTask) posts to: an HTTP server on this machine (the JDK's com.sun.net.httpserver)
 * that takes the multipart POST at {@link #IMPORT_PATH}, checks the query's {@code user} and
 * {@code code} against the ones it was given, keeps the received {@code .zbz} and reads each
 * {@code .zbn} entry in it with the project's chunk reader ({@link ChunkRegistry}).
 *
 * Reply: an error status with one line for a wrong user or code or a body without a file;
 * {@code OK} when every entry was read; else {@code WARN} and one line per entry that could not
 * be read. An entry counts as read when its chunks, written again with the chunk writer, give
 * back the bytes received.
 */
public class UploadServerStandIn {

    public static final String IMPORT_PATH = "/ZonescanNet/ChunkFileImport";

    private final HttpServer server;
    private final File folder;
    private final String user;
    private final String code;
    private File received;
    private final Map<String, List<Chunk<Date, Date>>> entries = new LinkedHashMap<>();

    /** Keeps what it receives in {@code folder}; accepts uploads of {@code user} with {@code code}. */
    public UploadServerStandIn(File folder, String user, String code) throws IOException {
        this.folder = folder;
        this.user = user;
        this.code = code;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(IMPORT_PATH, this::serve);
        server.start();
    }

    /** The value for the app's setting {@code server.address}. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last {@code .zbz} received, or null. */
    public synchronized File getReceived() {
        return received;
    }

    /** The chunks read from each {@code .zbn} entry of the last {@code .zbz}, by entry name. */
    public synchronized Map<String, List<Chunk<Date, Date>>> getEntries() {
        return new LinkedHashMap<>(entries);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "Method " + exchange.getRequestMethod() + " not allowed");
        } else if (!user.equals(query.get("user")) || !code.equals(query.get("code"))) {
            reply(exchange, 403, "Wrong user or password: " + query.get("user"));
        } else {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Part part = type == null ? null : findFilePart(body, type);
            if (part == null) {
                reply(exchange, 400, "No file in the upload");
            } else {
                received = new File(folder, part.fileName);
                Files.write(received.toPath(), part.content);
                List<String> lines = new ArrayList<>();
                entries.clear();
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(part.content))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        if (entry.getName().endsWith(".zbn")) {
                            byte[] zbn = readAll(zip);
                            List<Chunk<Date, Date>> chunks = ChunkRegistry.newReader(JavaDateType.INSTANCE)
                                    .readChunks(new ByteArrayInputStream(zbn), null);
                            entries.put(entry.getName(), chunks);
                            if (chunks.isEmpty() || !Arrays.equals(zbn, write(chunks))) {
                                lines.add(entry.getName() + " could not be read");
                            }
                        }
                    }
                }
                reply(exchange, 200, lines.isEmpty() ? "OK" : "WARN\n" + String.join("\n", lines));
            }
        }
    }

    private static byte[] write(List<Chunk<Date, Date>> chunks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Chunk<Date, Date> chunk : chunks) {
            ChunkRegistry.newWriter(JavaDateType.INSTANCE).write(out, chunk);
        }
        return out.toByteArray();
    }

    private static final class Part {
        String fileName;
        byte[] content;
    }

    /** The first part of a multipart body that carries a file name. */
    private static Part findFilePart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, blank, start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int name = headers.indexOf("filename=\"");
            if (name >= 0 && headersEnd < next) {
                Part part = new Part();
                part.fileName = new File(headers.substring(name + 10, headers.indexOf('"', name + 10))).getName();
                part.content = Arrays.copyOfRange(body, headersEnd + blank.length, next);
                return part;
            }
            start = next + 2;
        }
        return null;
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

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
