/*
 * Rebuilds the theme set on every resource reload. Pack JSON files are read as Themes over the
 * built-in theme and handed to Themes.setPackThemes, then loadConfig reads the config directory's
 * chosen default and theme files and hands them to Themes.setConfig. saveDefault writes the
 * settings file that loadConfig later reads back. Files that cannot be read or parsed are logged
 * and skipped, so they do not stop the reload.
 */
package com.briveren.bblib.ui.color;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.platform.Services;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * Reads themes: {@code assets/<ns>/bblib/themes/<name>.json} in resource packs is theme
 * {@code <ns>:<name>}. The config directory holds the chosen default in
 * {@code bblib/themes.json} ({@code {"default": "<id>"}}) and theme files under
 * {@code bblib/themes/<ns>/<name>.json}, which override pack themes of the same id.
 */
public final class ThemeLoader extends SimpleJsonResourceReloadListener<JsonElement> {
    /**
     * The converter strips this folder and the ".json" suffix, so
     * assets/mymod/bblib/themes/dark.json gives the id mymod:dark.
     */
    public static final String FOLDER = "bblib/themes";

    public ThemeLoader() {
        // ExtraCodecs.JSON hands each file over as a raw JsonElement, so apply checks its shape
        // itself.
        super(ExtraCodecs.JSON, FileToIdConverter.json(FOLDER));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> map, ResourceManager resourceManager, ProfilerFiller profiler) {
        // A fresh map on each reload, so themes removed from packs disappear.
        Map<Identifier, Theme> themes = new HashMap<>();
        map.forEach((id, json) -> {
            if (json.isJsonObject()) {
                // Each pack theme starts from the built-in colours, so tokens it leaves out keep
                // them.
                themes.put(id, Theme.fromJson(id, json.getAsJsonObject(), Themes.builtIn()));
            } else {
                BBLib.LOGGER.warn("Theme {} is not a JSON object", id);
            }
        });
        Themes.setPackThemes(themes);
        // The config is read with every resource reload, so the saved default applies from the start.
        loadConfig();
    }

    private static Path configDirectory() {
        return Services.PLATFORM.configDirectory().resolve("bblib");
    }

    /** Re-reads the chosen default and the theme files of the config directory. */
    public static void loadConfig() {
        Path dir = configDirectory();
        // Stays bblib:default when the settings file is missing, unreadable, has no "default", or
        // holds no valid id.
        Identifier chosen = Themes.DEFAULT_ID;
        Path settings = dir.resolve("themes.json");
        if (Files.isRegularFile(settings)) {
            JsonObject json = read(settings);
            JsonElement value = json == null ? null : json.get("default");
            Identifier id = value != null && value.isJsonPrimitive() ? Identifier.tryParse(value.getAsString()) : null;
            if (id != null) {
                chosen = id;
            }
        }
        // Rebuilt on every call, so deleted config files stop overriding pack themes.
        Map<Identifier, Theme> themes = new HashMap<>();
        Path themesDir = dir.resolve("themes");
        if (Files.isDirectory(themesDir)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(themesDir)) {
                // The walk descends into subfolders; sorting fixes the order in which files are
                // read and logged.
                files = walk.filter(p -> p.getFileName().toString().endsWith(".json") && Files.isRegularFile(p)).sorted().toList();
            } catch (IOException e) {
                BBLib.LOGGER.warn("Cannot list the themes in {}", themesDir, e);
                files = List.of();
            }
            for (Path file : files) {
                Identifier id = idOf(themesDir.relativize(file));
                // A file whose path gives no valid id is not read at all.
                JsonObject json = id == null ? null : read(file);
                if (json != null) {
                    themes.put(id, Theme.fromJson(id, json, Themes.builtIn()));
                }
            }
        }
        // Replaces the config themes and the chosen default together.
        Themes.setConfig(themes, chosen);
    }

    /** {@code <ns>/<path>.json} to {@code <ns>:<path>}; null when it is no valid id. */
    @Nullable
    private static Identifier idOf(Path relative) {
        // A file lying directly in the themes folder has no namespace folder and is dropped
        // without a warning.
        if (relative.getNameCount() < 2) return null;
        // Backslash separators are turned into '/', so the id path is the same on every platform.
        String path = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
        // Safe because the files were filtered on the ".json" ending; "mymod/dark/blue.json"
        // becomes "mymod:dark/blue".
        path = path.substring(0, path.length() - ".json".length());
        // Characters an id does not allow, such as upper case, make tryParse return null.
        Identifier id = Identifier.tryParse(relative.getName(0) + ":" + path);
        if (id == null) {
            BBLib.LOGGER.warn("Theme file {} has no valid id", relative);
        }
        return id;
    }

    @Nullable
    private static JsonObject read(Path file) {
        try {
            // Reads the whole file as UTF-8 text before parsing.
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (json.isJsonObject()) return json.getAsJsonObject();
            BBLib.LOGGER.warn("{} is not a JSON object", file);
        } catch (IOException | JsonParseException e) {
            BBLib.LOGGER.warn("Cannot read {}", file, e);
        }
        return null;
    }

    /** Writes the chosen default to the config directory. */
    static void saveDefault(Identifier id) {
        Path settings = configDirectory().resolve("themes.json");
        JsonObject json = new JsonObject();
        json.addProperty("default", id.toString());
        try {
            // Creates the bblib config folder when it does not exist yet.
            Files.createDirectories(settings.getParent());
            // Compact JSON, such as {"default":"bblib:default"}, plus a newline.
            Files.writeString(settings, json + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed save is only logged.
            BBLib.LOGGER.warn("Cannot save the default theme to {}", settings, e);
        }
    }
}
