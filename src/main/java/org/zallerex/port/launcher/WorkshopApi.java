/*
 * Fetches Steam Workshop catalogue pages and item details for one fixed app, and downloads preview
 * images, turning the responses into Page and WorkshopItem values. browse builds a checked
 * catalogue URL and downloads the HTML through text, then parseBrowse pulls the embedded JSON
 * state out of a script tag. details posts one ID to the Steam Web API, and parseDetails checks
 * the single item that comes back. Every request goes through open, which follows redirects by
 * hand and re-validates each hop against fixed Steam hosts; every body is read through readLimited
 * with a byte cap.
 */
package org.zallerex.port.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkshopApi {
    public static final int APP_ID = 508980;
    /**
     * Upper bound on the file size WorkshopItem accepts; it equals the int maximum, so any
     * accepted size fits in an int.
     */
    static final long MAX_FILE_SIZE = Integer.MAX_VALUE;
    /**
     * Byte cap on metadata responses read by text: 4 MiB, checked against both the Content-Length
     * header and the bytes actually read.
     */
    private static final int MAX_METADATA = 4 * 1024 * 1024;
    /**
     * Steam Web API endpoint that details posts a form body to; text sends a POST whenever a body
     * is given.
     */
    private static final String DETAILS =
            "https://api.steampowered.com/ISteamRemoteStorage/GetPublishedFileDetails/v1/";
    // Server-side rendered JSON state embedded in the Workshop browse page.
    private static final Pattern SSR = Pattern.compile("<script\\b[^>]*\\bid=[\"']valve-ssr-data[\"'][^>]*>(.*?)</script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private WorkshopApi() {}

    /**
     * Immutable result for one catalogue page: the deduplicated items, the tag names offered as
     * categories, and the pagination counters Steam reported.
     */
    public static final class Page {
        public final List<WorkshopItem> items;
        public final List<String> categories;
        public final int page, pages, total;
        Page(List<WorkshopItem> items, List<String> categories, int page, int pages, int total) {
            // These are read-only views over the given lists, not copies; parseBrowse passes lists
            // that it does not touch afterwards.
            this.items = Collections.unmodifiableList(items);
            this.categories = Collections.unmodifiableList(categories);
            this.page = page;
            this.pages = pages;
            this.total = total;
        }

        /**
         * Example: page 3 of 5 reports more, and page 5 of 5 does not; with pages 0 it is false,
         * because parseBrowse guarantees page is at least 1.
         */
        public boolean hasMore() {
            return page < pages;
        }
    }

    public static Page browse(String query, String category, String sort, int page)
            throws IOException {
        // The catalogue is fetched with a GET (null body) and parsed in one step; any validation
        // or parsing failure surfaces as IOException.
        return parseBrowse(text(catalogUrl(query, category, sort, page), null));
    }

    static String catalogUrl(String query, String category, String sort, int page)
            throws IOException {
        // Inputs are bounded before they reach the URL: page 1 to 1000, query up to 256 characters
        // and category up to 100, with null treated as empty.
        if (page < 1 || page > 1000) throw new IOException("Invalid Workshop page");
        query = query == null ? "" : query;
        category = category == null ? "" : category;
        if (query.length() > 256 || category.length() > 100)
            throw new IOException("Workshop search is too long");
        // sort is inserted unencoded, so only these three literal values pass; a null sort also
        // fails here.
        if (!"trend".equals(sort) && !"mostrecent".equals(sort)
                && !"totaluniquesubscribers".equals(sort))
            throw new IOException("Invalid Workshop sort");
        // Example: query "map pack", sort trend, page 2 gives
        // ...&browsesort=trend&p=2&days=7&searchtext=map+pack; the category is added as the first
        // requiredtags entry only when it is non-empty.
        return "https://steamcommunity.com/workshop/browse/?appid=" + APP_ID
                + "&section=readytouseitems&l=english&browsesort=" + sort + "&p=" + page
                + "&days=7&searchtext=" + encode(query)
                + (category.isEmpty() ? "" : "&requiredtags%5B0%5D=" + encode(category));
    }

    static Page parseBrowse(String html) throws IOException {
        try {
            Matcher matcher = SSR.matcher(html);
            if (!matcher.find()) throw new IOException("Steam catalogue format changed; open Workshop in the browser");
            JSONObject root = new JSONObject(matcher.group(1));
            // Rejects any embedded state whose route is not the browse page.
            if (!"/workshop/browse".equals(root.optString("route")))
                throw new IOException("Unexpected Steam catalogue response");
            Set<String> categories = new LinkedHashSet<>();
            JSONArray loaders = root.optJSONArray("loaderData");
            boolean appMatched = false;
            // First pass over loaderData: confirms that some loader describes this app, and
            // collects non-admin tag names as category choices, deduplicated in first-seen order.
            for (int i = 0; loaders != null && i < loaders.length(); ++i) {
                JSONObject loader = asJsonObject(loaders.opt(i));
                if (loader == null) continue;
                JSONObject app = loader.optJSONObject("app");
                if (app != null && app.optInt("appid") == APP_ID) appMatched = true;
                JSONObject declared = loader.optJSONObject("declaredTags");
                JSONArray groups = declared == null ? null : declared.optJSONArray("readytouse_tags");
                for (int g = 0; groups != null && g < groups.length(); ++g) {
                    JSONObject group = groups.optJSONObject(g);
                    JSONArray tags = group == null ? null : group.optJSONArray("tags");
                    for (int t = 0; tags != null && t < tags.length(); ++t) {
                        JSONObject tag = tags.optJSONObject(t);
                        if (tag == null || tag.optBoolean("admin_only")) continue;
                        String name = tag.optString("name");
                        // Empty names and names over 100 characters are dropped, which matches the
                        // category length limit in catalogUrl.
                        if (!name.isEmpty() && name.length() <= 100) categories.add(name);
                    }
                }
            }
            // This is checked after the loop because the app entry and the tags may come from
            // different loaders.
            if (!appMatched) throw new IOException("Steam returned another game's catalogue");
            JSONObject context = root.optJSONObject("renderContext");
            JSONObject render = context == null ? null : asJsonObject(context.opt("queryData"));
            JSONArray queries = render == null ? null : render.optJSONArray("queries");
            // Second pass: the first query whose data has both total_count and results is taken as
            // the mod list, and the method returns on that match; other queries are skipped.
            for (int q = 0; queries != null && q < queries.length(); ++q) {
                JSONObject query = queries.optJSONObject(q);
                JSONObject state = query == null ? null : query.optJSONObject("state");
                JSONObject data = state == null ? null : state.optJSONObject("data");
                if (data == null || !data.has("total_count") || !data.has("results")) continue;
                // An eresult of 1 is taken as success; a missing eresult reads as 0 and also
                // fails.
                if (data.optInt("eresult") != 1) throw new IOException("Steam catalogue is unavailable");
                JSONArray result = data.optJSONArray("results");
                // A missing results array, or one with more than 100 entries, is rejected before
                // any item is built.
                if (result == null || result.length() > 100)
                    throw new IOException("Invalid Steam catalogue size");
                List<WorkshopItem> items = new ArrayList<>();
                Set<String> ids = new LinkedHashSet<>();
                for (int i = 0; i < result.length(); ++i) {
                    // Each entry must pass WorkshopItem's checks; one entry for another app, one
                    // banned entry, or one non-object entry aborts the whole page with an
                    // exception.
                    WorkshopItem item = new WorkshopItem(result.getJSONObject(i));
                    // For duplicate IDs only the first occurrence is kept, so result order is
                    // preserved.
                    if (ids.add(item.id)) items.add(item);
                }
                // Missing counters default to page 1 with zero pages and zero total, which
                // Page.hasMore reads as no further pages.
                int page = data.optInt("current_page", 1);
                int pages = data.optInt("total_pages", 0);
                int total = data.optInt("total_count", 0);
                if (page < 1 || pages < 0 || total < 0)
                    throw new IOException("Invalid Steam pagination");
                return new Page(items, new ArrayList<>(categories), page, pages, total);
            }
            throw new IOException("Steam catalogue did not contain a mod list");
        } catch (JSONException e) {
            // JSON errors from anywhere, including string-encoded loader entries, are rewrapped so
            // callers only handle IOException.
            throw new IOException("Invalid Steam catalogue data", e);
        }
    }

    public static WorkshopItem details(String idOrUrl) throws IOException {
        // The ID is validated first, so only digits reach the form body below.
        String id = extractId(idOrUrl);
        // itemcount=1 with a single publishedfileids[0] entry asks for exactly one item; the
        // brackets are sent percent-encoded.
        return parseDetails(text(DETAILS, "itemcount=1&publishedfileids%5B0%5D=" + id), id);
    }

    static WorkshopItem parseDetails(String json, String requestedId) throws IOException {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray items = root.getJSONObject("response").getJSONArray("publishedfiledetails");
            // Exactly one entry is required, and its ID must equal the requested one, so a
            // response for a different item is never returned as this one.
            if (items.length() != 1) throw new IOException("Steam API did not return this mod");
            WorkshopItem item = new WorkshopItem(items.getJSONObject(0));
            if (!item.id.equals(requestedId)) throw new IOException("Steam API returned another Workshop item");
            return item;
        } catch (JSONException exception) {
            throw new IOException("Invalid Steam API response", exception);
        }
    }

    public static boolean probe() throws IOException {
        // A round trip for one fixed item ID; parseDetails already throws when the IDs differ, so
        // this returns true or throws IOException.
        return details("1108844007").id.equals("1108844007");
    }

    public static String extractId(String value) throws IOException {
        if (value == null) throw new IOException("Enter a Workshop link or item ID");
        String input = value.trim();
        // A bare decimal ID skips URL parsing. Anything else must be an https steamcommunity.com
        // filedetails link, with or without a trailing slash, with no user info and only the
        // default port.
        if (!input.matches("[1-9][0-9]{0,19}")) {
            try {
                URI uri = new URI(input);
                if (!"https".equalsIgnoreCase(uri.getScheme())
                        || !"steamcommunity.com".equalsIgnoreCase(uri.getHost())
                        || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                        || (!"/sharedfiles/filedetails/".equals(uri.getPath())
                        && !"/sharedfiles/filedetails".equals(uri.getPath())
                        && !"/workshop/filedetails/".equals(uri.getPath())
                        && !"/workshop/filedetails".equals(uri.getPath())))
                    throw new IOException("Use a Steam Workshop item link");
                // The ID is taken from the last id= parameter of the raw query, so
                // ...filedetails/?id=123&searchtext=x gives 123; with no id= parameter, input
                // stays empty and the check below rejects it.
                input = "";
                for (String part : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&"))
                    if (part.startsWith("id=")) input = part.substring(3);
            } catch (URISyntaxException exception) {
                throw new IOException("Invalid Workshop link", exception);
            }
        }
        // Item IDs are unsigned 64-bit values.
        if (!input.matches("[1-9][0-9]{0,19}")
                || (input.length() == 20 && input.compareTo("18446744073709551615") > 0))
            throw new IOException("Invalid Workshop item ID");
        return input;
    }

    public static byte[] preview(String url) throws IOException {
        // Previews accept the steamstatic hosts in addition to the user-content hosts.
        validCdn(url, true);
        HttpURLConnection conn = open(url, null, true, true);
        try (InputStream input = conn.getInputStream()) {
            // Preview images are capped at 2 MiB; a larger body throws rather than being
            // truncated.
            return readLimited(input, 2 * 1024 * 1024);
        } finally {
            conn.disconnect();
        }
    }

    static URL validCdn(String value, boolean allowStaticPreview) throws IOException {
        URL url = checkedUrl(value);
        // The host is lowercased with Locale.ROOT so the comparison ignores case. Subdomain
        // matches need the leading dot, so a host such as xsteamusercontent.com fails.
        String host = url.getHost().toLowerCase(Locale.ROOT);
        if (!host.equals("steamusercontent.com") && !host.endsWith(".steamusercontent.com")
                && !host.equals("steamusercontent-a.akamaihd.net")
                && !host.equals("steamuserimages-a.akamaihd.net")
                && !(allowStaticPreview && (host.equals("steamstatic.com")
                || host.endsWith(".steamstatic.com"))))
            throw new IOException("Workshop file must be hosted by Steam");
        return url;
    }

    private static URL checkedUrl(String value) throws IOException {
        try {
            URI uri = new URI(value);
            // Only https with a host, no user info and the default port passes;
            // IllegalArgumentException is caught too, because toURL throws it for URIs it cannot
            // convert.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443))
                throw new IOException("Steam requires a secure HTTPS link");
            return uri.toURL();
        } catch (URISyntaxException | IllegalArgumentException exception) {
            throw new IOException("Invalid Steam URL", exception);
        }
    }

    static HttpURLConnection open(String url, String postBody, boolean download,
                                  boolean allowStaticPreview) throws IOException {
        // Downloads are held to the Steam CDN hosts; API calls are held to the two hosts checked
        // inside the loop, and that check runs on every hop.
        URL current = download ? validCdn(url, allowStaticPreview) : checkedUrl(url);
        // Redirects are followed manually so every hop is validated again.
        for (int redirectCount = 0; redirectCount <= 4; ++redirectCount) {
            if (!download && !"steamcommunity.com".equals(current.getHost())
                    && !"api.steampowered.com".equals(current.getHost()))
                throw new IOException("Unexpected Steam API host");
            HttpURLConnection conn = (HttpURLConnection) current.openConnection();
            // Automatic redirects are off, so each 3xx response reaches the loop and its target
            // can be validated.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", "Zallerex-Android-Workshop/1.0");
            // Requesting identity encoding keeps the body uncompressed, so the byte limits apply
            // to the body as sent.
            conn.setRequestProperty("Accept-Encoding", "identity");
            try {
                if (postBody != null) {
                    byte[] bytes = postBody.getBytes(StandardCharsets.UTF_8);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    // Fixed-length streaming sends the exact byte count of the UTF-8 body as
                    // Content-Length.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = conn.getOutputStream()) { output.write(bytes); }
                }
                int code = conn.getResponseCode();
                // Only 200 counts as success; the returned connection belongs to the caller, and
                // text and preview disconnect it when done.
                if (code == 200) return conn;
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = conn.getHeaderField("Location");
                    // A redirect is refused if it has no Location, if it is a POST (so a form body
                    // is never resent elsewhere), or once four redirects have already been
                    // followed.
                    if (location == null || redirectCount == 4 || postBody != null)
                        throw new IOException("Unexpected Steam redirect");
                    URL target = new URL(current, location);
                    current = download ? validCdn(target.toString(), allowStaticPreview)
                            : checkedUrl(target.toString());
                    conn.disconnect();
                    continue;
                }
                throw new IOException((download ? "Steam CDN" : "Steam") + " returned HTTP " + code);
            } catch (IOException exception) {
                // Any failure, including a refused redirect or a non-200 code, releases this
                // connection before the exception is rethrown.
                conn.disconnect();
                throw exception;
            }
        }
        throw new IOException("Too many Steam redirects");
    }

    private static String text(String url, String body) throws IOException {
        HttpURLConnection conn = open(url, body, false, false);
        try (InputStream input = conn.getInputStream()) {
            // The declared length is checked first so oversized responses fail fast; readLimited
            // still enforces the cap when Content-Length is absent (-1) or understated.
            if (conn.getContentLengthLong() > MAX_METADATA) throw new IOException("Steam response is too large");
            // Bytes are decoded as UTF-8 whatever charset the response declares.
            return new String(readLimited(input, MAX_METADATA), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    static byte[] readLimited(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // This compares the read against the remaining room instead of adding to the size, so
            // it cannot overflow. With maximum 10 and 8 bytes held, a 3-byte read throws, while a
            // 2-byte read fills the buffer exactly.
            if (read > maximum - output.size()) throw new IOException("Steam response is too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String encode(String value) throws IOException {
        // Form encoding: spaces become + and reserved characters are percent-escaped.
        return URLEncoder.encode(value, "UTF-8");
    }

    // Loader entries may be either nested objects or JSON-encoded strings.
    private static JSONObject asJsonObject(Object value) throws JSONException {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) return new JSONObject((String) value);
        // Any other value, including null or JSONObject.NULL, yields null, and parseBrowse skips
        // it.
        return null;
    }
}
