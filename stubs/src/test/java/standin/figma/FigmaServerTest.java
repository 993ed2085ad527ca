package standin.figma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FigmaServerTest {
    private static String get(FigmaServer server, String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/v1" + path));
        if (token != null) request.header("X-Figma-Token", token);
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    @Test
    void tokenUnknownKeyFileDepthAndNodes() throws Exception {
        FigmaServer server = FigmaServer.start(Path.of("figma"), "secret", 0);
        try {
            assertEquals("403 {\"status\":403,\"err\":\"Invalid token\"}", get(server, "/files/SampleSettings?depth=2", null));
            assertEquals("403 {\"status\":403,\"err\":\"Invalid token\"}", get(server, "/files/SampleSettings?depth=2", "wrong"));
            assertEquals("404 {\"status\":404,\"err\":\"Not found\"}", get(server, "/files/NoSuchFile1?depth=2", "secret"));
            assertEquals("404 {\"status\":404,\"err\":\"Not found\"}", get(server, "/teams/SampleSettings", "secret"));

            String file = get(server, "/files/SampleSettings?depth=2", "secret");
            JsonObject page = JsonParser.parseString(file.substring(4)).getAsJsonObject()
                    .getAsJsonObject("document").getAsJsonArray("children").get(0).getAsJsonObject();
            JsonObject frame = page.getAsJsonArray("children").get(1).getAsJsonObject();
            assertEquals("1:2", frame.get("id").getAsString());
            assertFalse(frame.has("children"));

            String nodes = get(server, "/files/SampleSettings/nodes?ids=1%3A12,1%3A99&plugin_data=shared", "secret");
            assertTrue(nodes.startsWith("200 "));
            JsonObject answer = JsonParser.parseString(nodes.substring(4)).getAsJsonObject().getAsJsonObject("nodes");
            JsonObject volume = answer.getAsJsonObject("1:12").getAsJsonObject("document");
            assertEquals("Volume", volume.getAsJsonArray("children").get(0).getAsJsonObject().get("characters").getAsString());
            assertTrue(volume.has("sharedPluginData"));
            assertTrue(answer.get("1:99").isJsonNull());
            String plain = get(server, "/files/SampleSettings/nodes?ids=1%3A12", "secret");
            assertFalse(plain.contains("sharedPluginData"));
        } finally {
            server.stop();
        }
    }
}
