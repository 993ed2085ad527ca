/*
 * Turns pasted Figma links or bare file keys into a file key and optional node id, keeps importer
 * settings as JSON under the platform config directory, and fetches node subtrees over the Figma
 * REST API. importFrame checks the token and passes work to fetchFrame. fetchFrame requests the
 * linked node directly. When the link names no node, it first lists the file and then calls itself
 * with the first page-level frame. The private get helper turns HTTP statuses into FigmaException
 * messages, and describe turns any resulting failure into one line of text. All state is static:
 * one shared HttpClient, one Gson printer and the compiled patterns.
 */
package com.briveren.bblib.ui.doc.figma;

import com.briveren.bblib.platform.Services;
import com.briveren.bblib.ui.doc.UiDocument;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Figma REST access: parse links, fetch a frame subtree with the personal access
 * token, persist settings. The document shape returned by the API is converted by
 * {@link FigmaImporter}.
 */
public final class FigmaClient {
    /**
     * Request paths are appended to this base as is, so a value set through the bblib.figma.api
     * property must not end with a slash.
     */
    public static final String API = System.getProperty("bblib.figma.api", "https://api.figma.com/v1");
    public static final String TOKEN_ENV = "FIGMA_TOKEN";

    /** A parsed Figma link. {@code nodeId} is null when the link names a file only. */
    public record Link(String fileKey, @Nullable String nodeId) {}

    /** Persisted importer settings. {@code token} may be blank to use {@link #TOKEN_ENV}. */
    public record Settings(String token, String lastLink, int scale) {
        /**
         * Returned when the settings file is missing or unreadable; a scale of 1 matches the floor
         * that loadSettings enforces.
         */
        public static final Settings DEFAULT = new Settings("", "", 1);
    }

    /** A user-facing failure with a readable message. */
    public static final class FigmaException extends RuntimeException {
        public FigmaException(String message) {
            super(message);
        }
    }

    // ------------------------------------------------------------------ links
    private static final Pattern FILE_PATTERN = Pattern.compile(
            "figma\\.com/(?:design|file|proto|board)/([A-Za-z0-9]+)");
    /**
     * Takes the node-id value up to the next & or #, and only after ? or &; for example
     * "?node-id=12-34&t=x" gives "12-34".
     */
    private static final Pattern NODE_PATTERN = Pattern.compile("[?&]node-id=([^&#]+)");

    /**
     * HTML escaping is off, so characters such as = or & in a token are written literally to the
     * settings file.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * One shared client; its 15 second connect timeout is separate from the 30 second per-request
     * timeout set in get.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();

    private FigmaClient() {}

    /**
     * Parse a pasted Figma URL ("Copy link to selection" form, with {@code node-id}),
     * a bare file URL, or -- pragmatically -- a bare file key. Null if nothing usable.
     */
    @Nullable
    public static Link parseLink(String text) {
        String trimmed = text.strip();
        String fileKey;
        Matcher file = FILE_PATTERN.matcher(trimmed);
        if (file.find()) {
            fileKey = file.group(1);
        } else if (trimmed.matches("[A-Za-z0-9]{10,}")) {
            fileKey = trimmed; // a bare file key
        } else {
            return null;
        }
        String nodeId = null;
        Matcher node = NODE_PATTERN.matcher(trimmed);
        // Decoding runs before the swap, so "12-34" and "12%3A34" both become "12:34"; every
        // hyphen is replaced. A bare key contains no "?", so it always gets a null node id.
        if (node.find()) {
            // link URLs write node ids with hyphens in place of colons
            nodeId = URLDecoder.decode(node.group(1), StandardCharsets.UTF_8).replace('-', ':');
        }
        return new Link(fileKey, nodeId);
    }

    // --------------------------------------------------------------- settings
    public static Path settingsFile() {
        // Resolves to <config directory>/bblib/figma.json.
        return Services.PLATFORM.configDirectory().resolve("bblib").resolve("figma.json");
    }

    public static Settings loadSettings() {
        Path file = settingsFile();
        // A missing file gives defaults rather than an error.
        if (!Files.isRegularFile(file)) return Settings.DEFAULT;
        try {
            JsonObject json = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Each missing key takes its default, and scale is clamped to at least 1, so a stored
            // 0 or -2 loads as 1.
            return new Settings(
                    json.has("token") ? json.get("token").getAsString() : "",
                    json.has("lastLink") ? json.get("lastLink").getAsString() : "",
                    json.has("scale") ? Math.max(1, json.get("scale").getAsInt()) : 1);
        } catch (IOException | RuntimeException e) {
            // Any read error, malformed JSON, non-object root or unconvertible value discards the
            // whole file, including fields that were valid.
            return Settings.DEFAULT;
        }
    }

    /**
     * Unlike loading, write failures propagate to the caller.
     */
    public static void saveSettings(Settings settings) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("token", settings.token());
        json.addProperty("lastLink", settings.lastLink());
        json.addProperty("scale", settings.scale());
        Path file = settingsFile();
        // Creates the bblib directory so that the first save succeeds.
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(json) + "\n", StandardCharsets.UTF_8);
    }

    /** The token to use: the configured one, else {@link #TOKEN_ENV} if set. */
    public static String effectiveToken(String configured) {
        String env = System.getenv(TOKEN_ENV);
        // The environment token is used only when the configured one is blank. An unset variable
        // with a blank setting yields "", which importFrame then rejects.
        return configured.isBlank() && env != null ? env.strip() : configured.strip();
    }

    public static boolean hasEnvironmentToken() {
        String env = System.getenv(TOKEN_ENV);
        return env != null && !env.isBlank();
    }

    // ------------------------------------------------------------------- REST
    /** Fetch the frame a link points at and convert it into a fresh document. */
    public static CompletableFuture<UiDocument> importFrame(Link link, String token, int scale) {
        // The token check runs before any request, and the failure is delivered through the future
        // rather than thrown.
        if (token.isBlank()) {
            return CompletableFuture.failedFuture(
                    new FigmaException("Set a Figma personal access token first"));
        }
        return fetchFrame(link, token).thenApply(frame -> FigmaImporter.convert(frame, scale));
    }

    /** The Figma node document (a FRAME/COMPONENT subtree) for the link. */
    public static CompletableFuture<JsonObject> fetchFrame(Link link, String token) {
        if (link.nodeId() != null) {
            // The colon form is percent-encoded for the query, so "12:34" is sent as "12%3A34".
            String encoded = URLEncoder.encode(link.nodeId(), StandardCharsets.UTF_8);
            return get("/files/" + link.fileKey() + "/nodes?ids=" + encoded
                    + "&plugin_data=shared", token)
                    .thenApply(json -> {
                        // A missing or non-object "nodes" is treated as empty, so the lookup below
                        // fails with the readable message. The response is keyed by the colon form
                        // of the id.
                        JsonObject nodes = json.has("nodes") && json.get("nodes").isJsonObject()
                                ? json.getAsJsonObject("nodes") : new JsonObject();
                        JsonElement entry = nodes.get(link.nodeId());
                        if (entry != null && entry.isJsonObject()
                                && entry.getAsJsonObject().has("document")) {
                            return entry.getAsJsonObject().getAsJsonObject("document");
                        }
                        throw new FigmaException("Figma has no node "
                                + link.nodeId() + " in that file");
                    });
        }
        // No selection: fall back to the first top-level frame or component in the file.
        return get("/files/" + link.fileKey() + "?depth=2", token)
                .thenCompose(json -> {
                    // The recursive call carries a node id, so it takes the nodes branch; a
                    // file-only link therefore costs two requests.
                    String first = firstFrameId(json);
                    if (first == null) {
                        throw new FigmaException("That file has no frames. "
                                + "Copy a link to a frame with Copy link to selection");
                    }
                    return fetchFrame(new Link(link.fileKey(), first), token);
                });
    }

    /** The id of the first page-level FRAME/COMPONENT, pages in order, of a file JSON. */
    @Nullable
    static String firstFrameId(JsonObject file) {
        // The ?depth=2 listing is expected to hold pages under document.children and their direct
        // children; anything missing yields null.
        JsonObject document = file.has("document") && file.get("document").isJsonObject()
                ? file.getAsJsonObject("document") : null;
        if (document == null || !document.has("children")) return null;
        for (JsonElement page : document.getAsJsonArray("children")) {
            JsonObject pageObject = page.getAsJsonObject();
            // Pages without children are skipped. The first FRAME or COMPONENT wins, in page order
            // and then child order, and deeper nodes are never examined.
            if (!pageObject.has("children")) continue;
            for (JsonElement child : pageObject.getAsJsonArray("children")) {
                JsonObject node = child.getAsJsonObject();
                String type = node.has("type") ? node.get("type").getAsString() : "";
                if ((type.equals("FRAME") || type.equals("COMPONENT"))
                        && node.has("id")) {
                    return node.get("id").getAsString();
                }
            }
        }
        return null;
    }

    private static CompletableFuture<JsonObject> get(String path, String token) {
        // The token is sent in the X-Figma-Token header on every request.
        HttpRequest request = HttpRequest.newBuilder(URI.create(API + path))
                .timeout(Duration.ofSeconds(30))
                .header("X-Figma-Token", token)
                .header("Accept", "application/json")
                .GET().build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    int status = response.statusCode();
                    // Status checks run from most to least specific. Any other non-2xx code, for
                    // example 500, falls through to "Figma returned HTTP 500".
                    if (status == 403 || status == 401) {
                        throw new FigmaException("Figma refused the token (HTTP " + status + ")");
                    }
                    if (status == 404) {
                        throw new FigmaException("Figma could not find that file or node");
                    }
                    if (status == 429) {
                        throw new FigmaException("Figma rate limit reached, try again in a minute");
                    }
                    if (status / 100 != 2) {
                        throw new FigmaException("Figma returned HTTP " + status);
                    }
                    // A malformed body throws a Gson syntax exception here, which describe reports
                    // by its class name and message.
                    JsonElement json = JsonParser.parseString(response.body());
                    if (!json.isJsonObject()) {
                        throw new FigmaException("Figma returned something that is not JSON");
                    }
                    return json.getAsJsonObject();
                });
    }

    /** A one-line human description of an import failure. */
    public static String describe(Throwable error) {
        // Failures from async stages arrive wrapped in a CompletionException. For example, a 404
        // becomes CompletionException(FigmaException), and one level of unwrapping recovers its
        // message.
        Throwable cause = error instanceof CompletionException
                && error.getCause() != null ? error.getCause() : error;
        if (cause instanceof FigmaException) return cause.getMessage();
        if (cause instanceof HttpTimeoutException) return "Figma did not answer in time";
        // HttpTimeoutException is an IOException, so it is tested first to get its own message.
        if (cause instanceof IOException) return "Could not reach Figma: " + cause.getMessage();
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }
}
