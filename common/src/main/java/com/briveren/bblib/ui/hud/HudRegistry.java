package com.briveren.bblib.ui.hud;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.platform.Services;
import com.briveren.bblib.ui.geom.Anchor;
import com.briveren.bblib.ui.geom.Rect;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The HUD elements that mods register. Each is drawn at its placement on the HUD, ticked with the
 * client, and moved in the {@link HudEditScreen}; placements that differ from the defaults are kept
 * in {@code config/bblib/hud.json}.
 */
public final class HudRegistry {
    private static final Map<Identifier, Entry> ENTRIES = new LinkedHashMap<>();
    /** Saved placements by key, kept for HUDs not registered this session too; read on first use. */
    @Nullable private static Map<Identifier, Placement> saved;

    private HudRegistry() {
    }

    /** Where an element sits: a point of the screen, and the element's offset from it in GUI pixels. */
    public record Placement(Anchor anchor, int x, int y) {
    }

    public static final class Entry {
        private final Identifier key;
        private final int width;
        private final int height;
        private final Placement defaults;
        private final BiConsumer<GuiGraphicsExtractor, DeltaTracker> renderer;
        private final Runnable ticker;
        private Placement placement;

        private Entry(Identifier key, int width, int height, Placement defaults,
                      BiConsumer<GuiGraphicsExtractor, DeltaTracker> renderer, Runnable ticker) {
            this.key = key;
            this.width = width;
            this.height = height;
            this.defaults = defaults;
            this.renderer = renderer;
            this.ticker = ticker;
            this.placement = saved().getOrDefault(key, defaults);
        }

        /** Its namespace is the mod that owns the element. */
        public Identifier key() {
            return key;
        }

        public Placement placement() {
            return placement;
        }

        public Placement defaults() {
            return defaults;
        }

        /** Moves the element and saves the layout; a default placement leaves the file. */
        public void setPlacement(Placement placement) {
            this.placement = placement;
            if (placement.equals(defaults)) {
                saved().remove(key);
            } else {
                saved().put(key, placement);
            }
            save();
        }

        /** The element's box at {@code at} on a screen of the given size. */
        Rect box(Placement at, int screenWidth, int screenHeight) {
            return at.anchor().place(new Rect(0, 0, screenWidth, screenHeight), width, height, at.x(), at.y());
        }

        /** Draws the element with its top-left corner at the box's. */
        void draw(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, Rect box) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(box.x(), box.y());
            renderer.accept(graphics, deltaTracker);
            graphics.pose().popMatrix();
        }
    }

    /**
     * Adds a HUD element of {@code width} x {@code height} GUI pixels, drawn from its own top-left
     * corner; the key's namespace must be the owning mod's id, so that its HUD key edits it.
     */
    public static Entry register(Identifier key, int width, int height, Placement defaults,
                                 BiConsumer<GuiGraphicsExtractor, DeltaTracker> renderer, Runnable ticker) {
        if (ENTRIES.containsKey(key)) {
            throw new IllegalArgumentException("HUD element already registered: " + key);
        }
        Entry entry = new Entry(key, width, height, defaults, renderer, ticker);
        ENTRIES.put(key, entry);
        return entry;
    }

    /** In registration order. */
    public static List<Entry> entries() {
        return List.copyOf(ENTRIES.values());
    }

    /** The HUD layer. The HUD editor draws the elements itself, at their edited places. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (Minecraft.getInstance().screen instanceof HudEditScreen) {
            return;
        }
        for (Entry entry : ENTRIES.values()) {
            entry.draw(graphics, deltaTracker, entry.box(entry.placement, graphics.guiWidth(), graphics.guiHeight()));
        }
    }

    public static void tick() {
        ENTRIES.values().forEach(entry -> entry.ticker.run());
    }

    /** Re-reads the saved layout; elements it does not name go back to their defaults. */
    public static void load() {
        saved = read();
        for (Entry entry : ENTRIES.values()) {
            entry.placement = saved.getOrDefault(entry.key, entry.defaults);
        }
    }

    private static Map<Identifier, Placement> saved() {
        if (saved == null) {
            saved = read();
        }
        return saved;
    }

    private static Path file() {
        return Services.PLATFORM.configDirectory().resolve("bblib").resolve("hud.json");
    }

    /** {@code {"<key>": {"anchor": "top_left", "x": 4, "y": 4}, ...}}; a bad entry is skipped. */
    private static Map<Identifier, Placement> read() {
        Map<Identifier, Placement> placements = new TreeMap<>();
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return placements;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                try {
                    JsonObject p = e.getValue().getAsJsonObject();
                    Anchor anchor = Anchor.valueOf(p.get("anchor").getAsString().toUpperCase(Locale.ROOT));
                    placements.put(Identifier.parse(e.getKey()), new Placement(anchor, p.get("x").getAsInt(), p.get("y").getAsInt()));
                } catch (RuntimeException bad) {
                    BBLib.LOGGER.warn("Skipping the HUD placement {} in {}: {}", e.getKey(), file, bad.toString());
                }
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            BBLib.LOGGER.warn("Cannot read {}", file, e);
        }
        return placements;
    }

    private static void save() {
        JsonObject json = new JsonObject();
        saved().forEach((key, p) -> {
            JsonObject o = new JsonObject();
            o.addProperty("anchor", p.anchor().name().toLowerCase(Locale.ROOT));
            o.addProperty("x", p.x());
            o.addProperty("y", p.y());
            json.add(key.toString(), o);
        });
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            BBLib.LOGGER.warn("Cannot save the HUD layout to {}", file, e);
        }
    }
}
