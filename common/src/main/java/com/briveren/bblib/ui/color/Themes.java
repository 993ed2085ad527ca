package com.briveren.bblib.ui.color;

import com.briveren.bblib.BBLib;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The known themes and the default one. Themes come from resource packs and from the config
 * directory, which wins for the same id; {@code bblib:default} is always there, built in.
 */
public final class Themes {
    public static final Identifier DEFAULT_ID = BBLib.id("default");
    private static final String BUILT_IN_PATH = "/assets/bblib/bblib/themes/default.json";

    /** Holds every token, so other themes fall back to it. */
    private static final Theme BUILT_IN = loadBuiltIn();

    private static Map<Identifier, Theme> packThemes = Map.of();
    private static Map<Identifier, Theme> configThemes = Map.of();
    private static Identifier defaultId = DEFAULT_ID;

    private Themes() {
    }

    private static Theme loadBuiltIn() {
        try (InputStream in = Themes.class.getResourceAsStream(BUILT_IN_PATH)) {
            if (in == null) throw new IllegalStateException("Missing " + BUILT_IN_PATH);
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                return Theme.fromJson(DEFAULT_ID, json, null);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + BUILT_IN_PATH, e);
        }
    }

    /** The base every theme file is read over. */
    static Theme builtIn() {
        return BUILT_IN;
    }

    /** Every theme id, sorted. */
    public static Collection<Identifier> ids() {
        TreeSet<Identifier> ids = new TreeSet<>(packThemes.keySet());
        ids.addAll(configThemes.keySet());
        ids.add(DEFAULT_ID);
        return ids;
    }

    @Nullable
    public static Theme find(Identifier id) {
        Theme theme = configThemes.get(id);
        if (theme == null) {
            theme = packThemes.get(id);
        }
        return theme == null && id.equals(DEFAULT_ID) ? BUILT_IN : theme;
    }

    public static Identifier getDefaultId() {
        return defaultId;
    }

    /** Makes {@code id} the default and saves the choice in the config directory. */
    public static void setDefault(Identifier id) {
        defaultId = id;
        ThemeLoader.saveDefault(id);
    }

    /** The default theme; {@code bblib:default} while the chosen one is not loaded. */
    public static Theme current() {
        Theme theme = find(defaultId);
        return theme != null ? theme : find(DEFAULT_ID);
    }

    static void setPackThemes(Map<Identifier, Theme> themes) {
        packThemes = Map.copyOf(themes);
    }

    static void setConfig(Map<Identifier, Theme> themes, Identifier chosen) {
        configThemes = Map.copyOf(themes);
        defaultId = chosen;
    }
}
