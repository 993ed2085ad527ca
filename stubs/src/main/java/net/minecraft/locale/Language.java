// Stand-in for Minecraft's Language: the en_us strings of every assets/*/lang/en_us.json found on the
// class path, and those of the loaded resource packs once the client has loaded them.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        if (instance == null) {
            instance = loadFrom(ResourceManager.classpath());
        }
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public static Language loadFrom(ResourceManager resources) {
        Map<String, String> entries = new HashMap<>();
        for (String namespace : resources.getNamespaces()) {
            for (Resource r : resources.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/en_us.json"))) {
                try (Reader reader = r.openAsReader()) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        // Values are kept as written here. The game's loader rewrites numeric
                        // format codes such as %d into %s, which this stub does not do.
                        entries.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return new Language(entries);
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
