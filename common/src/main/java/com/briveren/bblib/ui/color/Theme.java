/*
 * Holds one ARGB int per ColorToken, stored at the token's ordinal and read from a JSON object on
 * top of an optional base theme. fromJson clones the base's array, so a derived theme never writes
 * into its base.
 */
package com.briveren.bblib.ui.color;

import com.briveren.bblib.BBLib;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** A colour for every {@link ColorToken}. */
public final class Theme {
    private final Identifier id;
    /**
     * Length is the number of ColorToken values, indexed by ordinal.
     */
    private final int[] colors;

    private Theme(Identifier id, int[] colors) {
        this.id = id;
        this.colors = colors;
    }

    public Identifier id() {
        return id;
    }

    public int color(ColorToken token) {
        return colors[token.ordinal()];
    }

    /**
     * Reads a JSON object of lower-case token names to {@code "#AARRGGBB"}; tokens it lacks, and
     * entries that cannot be read, keep the colours of {@code base}. Without a base they are 0.
     */
    static Theme fromJson(Identifier id, JsonObject json, @Nullable Theme base) {
        // Cloned so that writing the entries below leaves the base theme unchanged.
        int[] colors = base != null ? base.colors.clone() : new int[ColorToken.values().length];
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            ColorToken token;
            try {
                // Locale.ROOT keeps the case mapping independent of the system locale, so
                // "text_dim" always becomes TEXT_DIM.
                token = ColorToken.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                BBLib.LOGGER.warn("Theme {}: unknown colour token {}", id, entry.getKey());
                continue;
            }
            Integer argb = parseColor(entry.getValue());
            if (argb == null) {
                BBLib.LOGGER.warn("Theme {}: {} is not a #AARRGGBB colour", id, entry.getKey());
                continue;
            }
            colors[token.ordinal()] = argb;
        }
        return new Theme(id, colors);
    }

    @Nullable
    private static Integer parseColor(JsonElement value) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return null;
        String text = value.getAsString();
        // Only '#' followed by eight characters passes; "#FFFFFF" has seven characters and is
        // rejected.
        if (text.length() != 9 || text.charAt(0) != '#') return null;
        try {
            // Read as a long because "#FF202020" is 4280295456, above the int range; the cast
            // keeps the low 32 bits as the ARGB value.
            return (int) Long.parseLong(text.substring(1), 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
