package eu.alvavan.stubs.mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.mapsforge.core.util.MercatorProjection;

/**
 * STAND-IN for the offline map server (not the provider's server): an HTTP server on this machine
 * (the JDK's com.sun.net.httpserver) that serves the map index the app downloads first,
 * {@link #INDEX_PATH}, and the maps it lists, each with its Content-Length. The index has the
 * form the app reads: root element {@code maps}, folders holding {@code map} elements with the
 * attributes {@code name}, {@code size_MB} and {@code modified} and the download URL as text.
 *
 * Each map is a real mapsforge binary map file (version 3) of its area: header with one zoom
 * interval (zoom 0 to 21, base zoom 12) and a tile index whose tiles hold no data.
 */
public class MapServerStandIn {

    public static final String INDEX_PATH = "/mapsFrgVectMaps/mapfile.xml";
    private static final byte BASE_ZOOM = 12;

    private final HttpServer server;
    /** Path of each map on this server, with its bytes. */
    private final Map<String, byte[]> maps = new LinkedHashMap<>();
    /** Folder of each map path, outer folders first, separated by "/"; "" for the top level. */
    private final Map<String, String> folders = new LinkedHashMap<>();
    private final Date created = new Date();

    public MapServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Lists a map of the given area, as {@code <name>.map}, in the given folders (outer first). */
    public MapServerStandIn addMap(String name, double minLat, double minLon, double maxLat,
            double maxLon, String... folderPath) throws IOException {
        String path = "/maps/" + name + ".map";
        maps.put(path, writeMapFile(minLat, minLon, maxLat, maxLon));
        folders.put(path, String.join("/", folderPath));
        return this;
    }

    public String getIndexUrl() {
        return getBaseUrl() + INDEX_PATH;
    }

    public String getMapUrl(String name) {
        return getBaseUrl() + "/maps/" + name + ".map";
    }

    public byte[] getMap(String name) {
        return maps.get("/maps/" + name + ".map");
    }

    public void stop() {
        server.stop(0);
    }

    private String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = INDEX_PATH.equals(path) ? writeIndex() : maps.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] writeIndex() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<maps>\n");
        String[] open = {};
        for (Map.Entry<String, String> map : folders.entrySet()) {
            String[] folder = map.getValue().isEmpty() ? new String[0] : map.getValue().split("/");
            int common = 0;
            while (common < open.length && common < folder.length && open[common].equals(folder[common])) {
                common++;
            }
            xml.append("</folder>\n".repeat(open.length - common));
            for (int i = common; i < folder.length; i++) {
                xml.append("<folder name=\"").append(folder[i]).append("\">\n");
            }
            open = folder;
            String name = map.getKey().substring("/maps/".length());
            xml.append(String.format(Locale.US, "<map name=\"%s\" size_MB=\"%,.1f\" modified=\"%s\">%s%s</map>\n",
                    name, maps.get(map.getKey()).length / 1e6,
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(created),
                    getBaseUrl(), map.getKey()));
        }
        xml.append("</folder>\n".repeat(open.length));
        return xml.append("</maps>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The map file: header, then the one sub-file, which is the tile index of empty tiles. */
    private byte[] writeMapFile(double minLat, double minLon, double maxLat, double maxLon)
            throws IOException {
        long tileCount = (MercatorProjection.longitudeToTileX(maxLon, BASE_ZOOM)
                - MercatorProjection.longitudeToTileX(minLon, BASE_ZOOM) + 1)
                * (MercatorProjection.latitudeToTileY(minLat, BASE_ZOOM)
                - MercatorProjection.latitudeToTileY(maxLat, BASE_ZOOM) + 1);
        long indexSize = 5 * tileCount;

        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerBytes);
        header.writeInt(3);                           // file version
        int fileSizeAt = header.size();
        header.writeLong(0);                          // file size, set below
        header.writeLong(created.getTime());
        header.writeInt((int) (minLat * 1e6));
        header.writeInt((int) (minLon * 1e6));
        header.writeInt((int) (maxLat * 1e6));
        header.writeInt((int) (maxLon * 1e6));
        header.writeShort(256);                       // tile size
        header.writeByte(8);                          // projection name (length, UTF-8)
        header.write("Mercator".getBytes(StandardCharsets.UTF_8));
        header.writeByte(0);                          // flags: no optional fields
        header.writeShort(0);                         // POI tags
        header.writeShort(0);                         // way tags
        header.writeByte(1);                          // zoom intervals
        header.writeByte(BASE_ZOOM);
        header.writeByte(0);                          // minimum zoom
        header.writeByte(21);                         // maximum zoom
        int subFileAt = header.size();
        header.writeLong(0);                          // start of the sub-file, set below
        header.writeLong(indexSize);                  // size of the sub-file

        byte[] magic = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
        long subFileStart = magic.length + 4 + header.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(magic);
        out.writeInt(header.size());
        byte[] fields = headerBytes.toByteArray();
        writeLong(fields, fileSizeAt, subFileStart + indexSize);
        writeLong(fields, subFileAt, subFileStart);
        out.write(fields);
        // Every tile's data starts at the end of the index, so each tile is empty.
        for (long tile = 0; tile < tileCount; tile++) {
            // In the mapsforge format, the top bit of each 5-byte tile index entry marks a tile as
            // all water, and the lower 39 bits hold the offset. The offset written here is at most
            // 5 × 4096 × 4096 bytes, far below that bit, so no tile is ever marked as water.
            out.writeByte((int) (indexSize >>> 32));   // 5-byte offset in the sub-file
            out.writeInt((int) indexSize);
        }
        return file.toByteArray();
    }

    private static void writeLong(byte[] bytes, int at, long value) {
        for (int i = 7; i >= 0; i--) {
            bytes[at + i] = (byte) value;
            value >>= 8;
        }
    }
}
