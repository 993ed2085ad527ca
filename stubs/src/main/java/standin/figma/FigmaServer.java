// Stand-in for Figma's REST API, for the layout editor's Figma import: it answers the two calls the
// importer makes, GET /v1/files/<key>?depth=N and GET /v1/files/<key>/nodes?ids=..., from the Figma file
// JSON in <folder>/<key>.json. Each request must carry the token given at start in X-Figma-Token; errors
// come in Figma's shape {"status":N,"err":"..."}. Usage: FigmaServer <folder> <token> [port]
package standin.figma;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class FigmaServer {
    private static final Pattern PATH = Pattern.compile("/v1/files/([A-Za-z0-9]+)(/nodes)?");
    private final Path folder;
    private final String token;
    private final HttpServer http;

    private FigmaServer(Path folder, String token, int port) throws IOException {
        this.folder = folder;
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Serves on the loopback address; port 0 takes a free one. */
    public static FigmaServer start(Path folder, String token, int port) throws IOException {
        return new FigmaServer(folder, token, port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FigmaServer server = start(Path.of(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Figma stand-in serving " + Path.of(args[0]).toAbsolutePath() + " at http://127.0.0.1:"
                + server.port() + "/v1 with token " + args[1] + " (Ctrl+C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            int status = 200;
            JsonObject body;
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            Path file = path.matches() ? folder.resolve(path.group(1) + ".json") : null;
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-Figma-Token"))) {
                status = 403;
                body = error(status, "Invalid token");
            } else if (file == null || !Files.isRegularFile(file)) {
                status = 404;
                body = error(status, "Not found");
            } else {
                JsonObject figmaFile = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                // Plugin data comes only when asked for, as Figma sends it.
                boolean shared = query.getOrDefault("plugin_data", "").contains("shared");
                JsonObject document = figmaFile.getAsJsonObject("document");
                if (path.group(2) == null) {
                    body = figmaFile.deepCopy();
                    trim(body.getAsJsonObject("document"), Integer.parseInt(query.getOrDefault("depth", "-1")), shared);
                } else {
                    JsonObject nodes = new JsonObject();
                    for (String id : query.getOrDefault("ids", "").split(",")) {
                        JsonObject node = find(document, id);
                        // An id the file lacks maps to null, as in Figma's answer.
                        nodes.add(id, node == null ? JsonNull.INSTANCE : wrap(trim(node.deepCopy(), -1, shared)));
                    }
                    body = new JsonObject();
                    body.add("nodes", nodes);
                }
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private static JsonObject error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("err", message);
        return error;
    }

    private static JsonObject wrap(JsonObject node) {
        JsonObject entry = new JsonObject();
        entry.add("document", node);
        return entry;
    }

    private static Map<String, String> query(@Nullable String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    @Nullable
    private static JsonObject find(JsonObject node, String id) {
        if (node.has("id") && node.get("id").getAsString().equals(id)) return node;
        if (node.has("children")) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                JsonObject hit = find(child.getAsJsonObject(), id);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Cuts a copied node's children below depth levels (negative: none) and drops plugin data unless shared. */
    private static JsonObject trim(JsonObject node, int depth, boolean shared) {
        // Only sharedPluginData is removed, so any pluginData the file holds comes back even when
        // no plugin id was requested, unlike Figma.
        if (!shared) node.remove("sharedPluginData");
        if (depth == 0) {
            node.remove("children");
        } else if (node.has("children")) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                trim(child.getAsJsonObject(), depth - 1, shared);
            }
        }
        return node;
    }
}
