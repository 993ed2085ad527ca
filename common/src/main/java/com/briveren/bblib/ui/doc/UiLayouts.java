package com.briveren.bblib.ui.doc;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.platform.Services;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Registry + resolver for data-driven layouts: resource-pack files under bblib/ui, overridden by
 * config-dir files with the same id.
 *
 * <p>Layout ids map to paths: {@code mymod:shredder} -> {@code bblib/ui/mymod/shredder.json}
 * (both as a resource-pack file and in the config dir).</p>
 */
public final class UiLayouts {

    public static final String FOLDER = "bblib/ui";

    /**
     * Always replaced as a whole with an unmodifiable map, so readers get a consistent snapshot
     * without locking.
     */
    private static volatile Map<Identifier, UiDocument> resources = Map.of();

    private UiLayouts() {}

    /** Called by {@link UiLayoutLoader#apply}; also usable directly. */
    public static void setResources(Map<Identifier, JsonElement> json) {
        Map<Identifier, UiDocument> parsed = new LinkedHashMap<>();
        json.forEach((id, element) -> {
            try {
                parsed.put(id, UiDocument.fromJson(element.getAsJsonObject()));
            } catch (RuntimeException e) {
                // A malformed layout is logged and skipped, and the rest still load.
                BBLib.LOGGER.error("Could not read UI layout {}", id, e);
            }
        });
        resources = Collections.unmodifiableMap(parsed);
        BBLib.LOGGER.info("Loaded {} UI layouts from resource packs", parsed.size());
    }

    /** Replace one layout in the runtime set without a reload. */
    public static synchronized void update(Identifier id, UiDocument document) {
        Map<Identifier, UiDocument> copy = new LinkedHashMap<>(resources);
        copy.put(id, document);
        resources = Collections.unmodifiableMap(copy);
    }

    /** The pack-sourced layouts only. */
    public static Map<Identifier, UiDocument> resources() {
        return resources;
    }

    public static Path configDirectory() {
        return Services.PLATFORM.configDirectory().resolve(FOLDER);
    }

    public static Path configFile(Identifier id) {
        return configDirectory().resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    /** Resolve a layout: config-dir override first, then the resource-pack set, else null. */
    @Nullable
    public static UiDocument get(Identifier id) {
        Path file = configFile(id);
        // A config file that exists but cannot be read is logged, and the pack version is used
        // instead.
        if (Files.isRegularFile(file)) {
            try {
                return read(file);
            } catch (IOException | RuntimeException e) {
                BBLib.LOGGER.error("Could not read UI layout {}", file, e);
            }
        }
        UiDocument document = resources.get(id);
        // A copy is returned, so callers can edit the document without changing the cached one.
        return document == null ? null : document.copy();
    }

    /** Every layout id known right now (pack resources + config dir). */
    public static Set<Identifier> ids() {
        // A sorted set, so an id present in both the packs and the config dir is listed once.
        Set<Identifier> ids = new TreeSet<>(resources.keySet());
        Path dir = configDirectory();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    Path relative = dir.relativize(p);
                    // Files sitting directly in the config dir have no namespace folder and are
                    // skipped.
                    if (relative.getNameCount() < 2) return;
                    String namespace = relative.getName(0).toString();
                    // nested folders become "/" path segments, whatever the OS separator
                    String path = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
                    // The 5 strips ".json". For example, mymod/machines/shredder.json gives
                    // mymod:machines/shredder, and names that tryParse rejects are dropped.
                    Identifier id = Identifier.tryParse(namespace + ":" + path.substring(0, path.length() - 5));
                    if (id != null) ids.add(id);
                });
            } catch (IOException e) {
                BBLib.LOGGER.error("Could not list UI layouts in {}", dir, e);
            }
        }
        return ids;
    }

    public static UiBuilder builder(UiDocument document) {
        return new UiBuilder(document);
    }

    /** Build a document with no overrides. */
    public static BuiltUi build(UiDocument document) {
        return new UiBuilder(document).build();
    }

    public static UiDocument read(Path file) throws IOException {
        return UiDocument.fromJsonString(Files.readString(file, StandardCharsets.UTF_8));
    }

    public static void write(Path file, UiDocument document) throws IOException {
        Files.createDirectories(file.getParent());
        // Creates any missing parent folders and ends the file with a newline.
        Files.writeString(file, document.toJsonString() + "\n", StandardCharsets.UTF_8);
    }
}
