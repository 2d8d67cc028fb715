// Stand-in for the app's content server, which can't be had here: it serves the library list, the
// prayer pages, the audio, the library images and the text search of the app's URLs from a data
// folder (libraries.json, pages/<id>.html, audio/<id>.mp3, images/<name>.png).
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP server on 127.0.0.1 for the app's content URLs, keeping their paths and queries:
 * GET /api/v1/libraries.json, /prayer.php?id=N, /audio/N.mp3, /LibraryImages/name[@1.5x|@2x|@3x|@4x].png,
 * /api/v1/methods/search.json?searchString=q and /api/v1/methods/search/LIBRARYID.json?searchString=q.
 */
public class ContentServer {

    /** Prayers per library in the search over all libraries; the rest come from the per-library search. */
    static final int FIRST_RESULTS = 3;
    /** Characters of text kept on each side of a match in a context, widened to whole words. */
    static final int CONTEXT_CHARS = 40;

    private static final Pattern WORD = Pattern.compile("<span class=\"w\">(.*?)</span>", Pattern.DOTALL);
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern AUDIO = Pattern.compile("/audio/(\\d+)\\.mp3");
    private static final Pattern IMAGE = Pattern.compile("/LibraryImages/([\\w-]+?)(@(1\\.5|2|3|4)x)?\\.png");
    private static final Pattern LIBRARY_SEARCH = Pattern.compile("/api/v1/methods/search/(\\d+)\\.json");

    private final File dataDir;
    private HttpServer server;
    private ExecutorService executor;

    public ContentServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String id = query.getOrDefault("id", "");
            String searchString = query.getOrDefault("searchString", "");
            Matcher m;
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v1/libraries.json")) {
                sendFile(exchange, new File(dataDir, "libraries.json"), "application/json; charset=utf-8");
            } else if (path.equals("/prayer.php") && NUMBER.matcher(id).matches()) {
                sendFile(exchange, new File(dataDir, "pages/" + id + ".html"), "text/html; charset=utf-8");
            } else if ((m = AUDIO.matcher(path)).matches()) {
                sendFile(exchange, new File(dataDir, "audio/" + m.group(1) + ".mp3"), "audio/mpeg");
            } else if ((m = IMAGE.matcher(path)).matches()) {
                sendFile(exchange, new File(dataDir, "images/" + m.group(1) + ".png"), "image/png");
            } else if (path.equals("/api/v1/methods/search.json")) {
                sendData(exchange, searchAll(searchString));
            } else if ((m = LIBRARY_SEARCH.matcher(path)).matches()) {
                JsonObject library = findLibrary(Long.parseLong(m.group(1)));
                if (library == null) {
                    send(exchange, 404, "text/plain", "No such library".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendData(exchange, searchLibrary(library, searchString));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * One entry per library with matches: allResultsCount is the number of its prayers that match,
     * prayers the first FIRST_RESULTS of them. A query found nowhere gives an empty array.
     */
    private JsonArray searchAll(String query) throws IOException {
        JsonArray data = new JsonArray();
        for (JsonElement library : libraries()) {
            JsonArray hits = searchLibrary(library.getAsJsonObject(), query);
            if (hits.size() == 0) {
                continue;
            }
            JsonArray first = new JsonArray();
            for (int i = 0; i < Math.min(FIRST_RESULTS, hits.size()); i++) {
                first.add(hits.get(i));
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("allResultsCount", hits.size());
            entry.addProperty("libraryId", library.getAsJsonObject().get("libraryID").getAsLong());
            entry.add("prayers", first);
            data.add(entry);
        }
        return data;
    }

    /**
     * One entry per prayer of the library whose page text holds the query (case-insensitive): the
     * number of matches, the context of the first one (as the page's getContexts() builds it) and
     * the page's word index where that match starts.
     */
    private JsonArray searchLibrary(JsonObject library, String query) throws IOException {
        JsonArray hits = new JsonArray();
        String lowerQuery = query.toLowerCase();
        if (lowerQuery.isEmpty()) {
            return hits;
        }
        for (JsonElement prayer : library.getAsJsonArray("prayers")) {
            long elementId = prayer.getAsJsonObject().get("elementID").getAsLong();
            File page = new File(dataDir, "pages/" + elementId + ".html");
            if (!page.isFile()) {
                continue;
            }
            // The text is the page's words joined by single spaces, as the page script sees it.
            StringBuilder text = new StringBuilder();
            List<Integer> starts = new ArrayList<>();
            Matcher word = WORD.matcher(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
            while (word.find()) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                starts.add(text.length());
                text.append(unescape(word.group(1).replaceAll("<[^>]*>", "")));
            }
            String lowerText = text.toString().toLowerCase();
            int position = lowerText.indexOf(lowerQuery);
            if (position < 0) {
                continue;
            }
            int count = 0;
            for (int at = position; at >= 0; at = lowerText.indexOf(lowerQuery, at + lowerQuery.length())) {
                count++;
            }
            int from = text.lastIndexOf(" ", Math.max(0, position - CONTEXT_CHARS) - 1) + 1;
            int to = text.indexOf(" ", Math.min(text.length(), position + lowerQuery.length() + CONTEXT_CHARS));
            if (to < 0) {
                to = text.length();
            }
            int wordIndex = 0;
            while (wordIndex + 1 < starts.size() && starts.get(wordIndex + 1) <= position) {
                wordIndex++;
            }
            JsonObject hit = new JsonObject();
            hit.addProperty("allContextCount", count);
            hit.addProperty("context", (from > 0 ? "\u2026" : "") + text.substring(from, to) + (to < text.length() ? "\u2026" : ""));
            hit.addProperty("elementID", elementId);
            hit.addProperty("wordIndex", wordIndex);
            hits.add(hit);
        }
        return hits;
    }

    private JsonArray libraries() throws IOException {
        String json = new String(Files.readAllBytes(new File(dataDir, "libraries.json").toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("data");
    }

    private JsonObject findLibrary(long libraryId) throws IOException {
        for (JsonElement library : libraries()) {
            if (library.getAsJsonObject().get("libraryID").getAsLong() == libraryId) {
                return library.getAsJsonObject();
            }
        }
        return null;
    }

    private static String unescape(String html) {
        return html.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Wraps data in the app's envelope {"status":"ok","code":"200","data":[...]}. */
    private static void sendData(HttpExchange exchange, JsonArray data) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", "ok");
        envelope.addProperty("code", "200");
        envelope.add("data", data);
        send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", ("No " + file.getName()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: data folder, port (0 or none = any free port). Prints the base URL. */
    public static void main(String[] args) throws IOException {
        ContentServer contentServer = new ContentServer(new File(args[0]));
        int port = contentServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("http://127.0.0.1:" + port);
    }
}
