/*
 * Serves a fixed catalogue of 24 generated items instead of real Steam data, with every field of
 * an item, from its ID and texts to its file and preview colour, derived from its index. The port
 * is chosen at each start and published in a system property that the https routing reads, and the
 * details endpoint reads only itemcount and the indexed IDs from its form.
 */
package org.zallerex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Steam, for runs and tests only: a small HTTP server on 127.0.0.1 with its own
 * Workshop catalogue, and the routing of every https URL to it (the Steam host becomes the first
 * part of the path). It serves the browse page of steamcommunity.com (search text, required tag,
 * sort and page applied to the catalogue), the details API of api.steampowered.com (result 9 for
 * an unknown id), the files on the CDN (CPK zips with a content/ folder, CDTRK tracks, one CPK whose
 * checksum fails) and a plain one-colour PNG preview per item.
 */
public final class SteamServer {
    public static final int APP_ID = 508980;
    public static final int PAGE_SIZE = 10;
    private static final String PORT = "steam.stand-in.port";
    private static final String[] TAGS = {"Car", "Track", "Track Piece", "Ambience", "Misc"};
    /** Item i has tag TAGS[i % 5]. */
    private static final String[] NAMES = {
        "Desert Runner", "Canyon Loop", "Ramp Pack", "Night Fog", "Broken Bus",
        "Rusty Pickup", "Harbour Jumps", "Bridge Kit", "Storm Sky", "Horn Sounds",
        "Police Cruiser", "Long Haul", "Loop Pieces", "Sunset Haze", "Menu Music",
        "Monster Van", "Ice Circuit", "Tunnel Set", "Autumn Leaves", "Retro Gauges",
        "Rally Coupe", "Dune Sprint", "Pipe Pieces", "Red Dawn"};
    /** How many files the CDN has served or begun to serve. */
    public static final java.util.concurrent.atomic.AtomicInteger FILES = new java.util.concurrent.atomic.AtomicInteger();
    private static HttpServer server;

    /** One catalogue item: the details Steam gives, and the file's bytes. */
    public static final class Item {
        public final String id, title, description, tag, fileName;
        public final long updated;
        public final int subscribers, trend, colour;
        public final byte[] file;

        Item(int index) {
            id = index == 0 ? "1108844007" : String.valueOf(2000000000L + index);
            title = NAMES[index];
            tag = TAGS[index % TAGS.length];
            description = "[h1]" + title + "[/h1]\n[b]" + tag + "[/b] for Zallerex. [url=https://example.org/"
                + index + "]Author page[/url][img]https://example.org/shot" + index + ".png[/img]";
            updated = 1_700_000_000L + index * 86_400L;
            subscribers = (index * 37) % 101;
            trend = (index * 7) % NAMES.length;
            colour = 0xFF000000 | ((index + 1) * 0x2F6B9D & 0xFFFFFF);
            boolean track = "Track".equals(tag);
            fileName = title.toLowerCase(Locale.ROOT).replace(' ', '_') + (track ? ".trk" : ".cpk");
            int size = "Long Haul".equals(title) ? 400_000 : 2_000 + index * 100;
            file = track ? track(size) : cpk(title, "Broken Bus".equals(title));
        }

        JSONObject json() throws JSONException {
            JSONArray tags = new JSONArray().put(new JSONObject().put("tag", tag));
            return new JSONObject().put("publishedfileid", id).put("result", 1)
                .put("consumer_app_id", APP_ID).put("title", title).put("description", description)
                .put("file_size", file.length).put("filename", fileName).put("time_updated", updated)
                .put("subscriptions", subscribers).put("tags", tags)
                .put("file_url", "https://steamusercontent-a.akamaihd.net/ugc/" + id + "/" + fileName)
                .put("preview_url", "https://steamuserimages-a.akamaihd.net/ugc/" + id + "/preview.png");
        }
    }

    public static final List<Item> CATALOGUE = new ArrayList<>();

    static {
        for (int i = 0; i < NAMES.length; i++) CATALOGUE.add(new Item(i));
        // One routing of https for the whole JVM: Robolectric's sandboxes share it, so the port is
        // read from a system property at each connection.
        try {
            // Unlike the real network, every https URL of any host goes to the local server, with
            // the host as the first path segment; while no server has been started the property is
            // unset and port 9 is used.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT, "9") + "/" + url.getHost()
                        + url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // Another sandbox set the routing already.
        }
    }

    private SteamServer() {}

    /** Starts the stand-in unless it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", SteamServer::handle);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public static Item item(String title) {
        for (Item item : CATALOGUE) if (item.title.equals(title)) return item;
        throw new IllegalArgumentException(title);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
            if (path.equals("/steamcommunity.com/workshop/browse/")) {
                send(exchange, 200, "text/html", browse(query).getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.equals("/api.steampowered.com/ISteamRemoteStorage/GetPublishedFileDetails/v1/")
                && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, "application/json", details(form).getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.startsWith("/steamusercontent-a.akamaihd.net/ugc/")) {
                Item item = find(path.split("/")[3]);
                if (item == null || !path.endsWith("/" + item.fileName)) send(exchange, 404, "text/plain", new byte[0], 0);
                else {
                    FILES.incrementAndGet();
                    // The long download comes in slowly, over about 2.5 s, so a run can watch or cancel it.
                    send(exchange, 200, "application/octet-stream", item.file, item.file.length > 100_000 ? 100 : 0);
                }
            } else if (path.startsWith("/steamuserimages-a.akamaihd.net/ugc/") && path.endsWith("/preview.png")) {
                Item item = find(path.split("/")[3]);
                if (item == null) send(exchange, 404, "text/plain", new byte[0], 0);
                else send(exchange, 200, "image/png", png(item.colour), 0);
            } else {
                send(exchange, 404, "text/plain", new byte[0], 0);
            }
        } catch (JSONException | RuntimeException error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8), 0);
        }
    }

    private static Item find(String id) {
        for (Item item : CATALOGUE) if (item.id.equals(id)) return item;
        return null;
    }

    private static Map<String, String> parameters(String raw) {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The browse page: the catalogue filtered, sorted and paged as the request asks, in the page's embedded JSON. */
    private static String browse(Map<String, String> query) throws JSONException {
        String text = query.getOrDefault("searchtext", "").toLowerCase(Locale.ROOT);
        String tag = query.getOrDefault("requiredtags[0]", "");
        List<Item> found = new ArrayList<>();
        for (Item item : CATALOGUE)
            if ((item.title + " " + item.description).toLowerCase(Locale.ROOT).contains(text)
                && (tag.isEmpty() || item.tag.equals(tag))) found.add(item);
        String sort = query.getOrDefault("browsesort", "trend");
        found.sort("mostrecent".equals(sort) ? Comparator.comparingLong((Item item) -> -item.updated)
            : "totaluniquesubscribers".equals(sort) ? Comparator.comparingInt((Item item) -> -item.subscribers)
            : Comparator.comparingInt((Item item) -> item.trend));
        int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int page = Math.max(1, Math.min(Math.max(1, pages), Integer.parseInt(query.getOrDefault("p", "1"))));
        JSONArray results = new JSONArray();
        for (Item item : found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE)))
            results.put(item.json());
        JSONArray tags = new JSONArray();
        for (String name : TAGS) tags.put(new JSONObject().put("name", name));
        JSONObject loader = new JSONObject().put("app", new JSONObject().put("appid", APP_ID))
            .put("declaredTags", new JSONObject().put("readytouse_tags",
                new JSONArray().put(new JSONObject().put("tags", tags))));
        JSONObject data = new JSONObject().put("eresult", 1).put("total_count", found.size())
            .put("results", results).put("current_page", page).put("total_pages", pages);
        JSONObject root = new JSONObject().put("route", "/workshop/browse")
            .put("loaderData", new JSONArray().put(loader))
            .put("renderContext", new JSONObject().put("queryData", new JSONObject()
                .put("queries", new JSONArray().put(new JSONObject().put("state", new JSONObject().put("data", data))))));
        return "<!DOCTYPE html><html><body><script id=\"valve-ssr-data\" type=\"application/json\">"
            + root + "</script></body></html>";
    }

    private static String details(Map<String, String> form) throws JSONException {
        JSONArray entries = new JSONArray();
        int count = Integer.parseInt(form.getOrDefault("itemcount", "0"));
        for (int i = 0; i < count; i++) {
            String id = form.getOrDefault("publishedfileids[" + i + "]", "");
            Item item = find(id);
            entries.put(item == null ? new JSONObject().put("publishedfileid", id).put("result", 9) : item.json());
        }
        return new JSONObject().put("response", new JSONObject().put("result", 1)
            .put("resultcount", entries.length()).put("publishedfiledetails", entries)).toString();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, int pauseMillis) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 16_384) {
                out.write(body, at, Math.min(16_384, body.length - at));
                out.flush();
                if (pauseMillis > 0) Thread.sleep(pauseMillis);
            }
        } catch (InterruptedException | IOException stopped) {
            // The client went away (a cancelled download) or the server is stopping.
        }
    }

    private static byte[] track(int size) {
        byte[] bytes = new byte[size];
        System.arraycopy("CDTRK".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 5);
        for (int i = 5; i < size; i++) bytes[i] = (byte) (i * 31);
        return bytes;
    }

    /** A CPK: a zip with a content/ folder; a broken one has a wrong checksum in its central directory. */
    private static byte[] cpk(String title, boolean broken) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("content/"));
            zip.putNextEntry(new ZipEntry("content/" + title.toLowerCase(Locale.ROOT).replace(' ', '_') + ".dat"));
            zip.write((title + " data\n").repeat(40).getBytes(StandardCharsets.UTF_8));
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        byte[] result = bytes.toByteArray();
        // Flips the CRC-32 field, 16 bytes into each central directory header, so a reader that
        // checks it rejects Broken Bus's file.
        if (broken)
            for (int i = result.length - 4; i >= 0; i--)
                if (result[i] == 'P' && result[i + 1] == 'K' && result[i + 2] == 1 && result[i + 3] == 2) result[i + 16] ^= 0x5A;
        return result;
    }

    private static byte[] png(int colour) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 36; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
