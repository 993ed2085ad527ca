package com.briveren.bblib.ui.doc;

import com.briveren.bblib.ui.core.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * One editable property of a documented widget type.
 *
 * <p>{@link #info info} properties are read-only; {@link #choice choice} properties have a fixed
 * option set; anything else is free. The {@link BiConsumer applier} is how the property maps
 * onto its widget's API.</p>
 *
 * <p>The {@code asXxx} converters normalise the loose values documents carry and are tolerant:
 * an unparsable value falls back to a neutral default instead of failing.</p>
 */
public record PropertySpec<W extends Widget>(
        String name,
        Kind kind,
        @Nullable Object defaultValue,
        List<String> options,
        BiConsumer<W, Object> applier) {

    public enum Kind {
        /** Plain text. */
        STRING,
        /** Text that may be a translatable key, written "$lang.key". */
        TEXT,
        /** Integer number. */
        INT,
        /** Decimal number. */
        DECIMAL,
        /** Boolean. */
        BOOL,
        /** One of the spec's options. */
        CHOICE,
        /** List of strings (comma separated text, or a JSON array). */
        LIST,
        /** ARGB color as hex ("#AARRGGBB"). */
        COLOR,
        /** Namespaced identifier, eg "minecraft:stone_sword". */
        ID,
    }

    /** A read-only property whose applier does nothing. */
    public static <W extends Widget> PropertySpec<W> info(String name, Kind kind, @Nullable Object defaultValue) {
        return new PropertySpec<>(name, kind, defaultValue, List.of(), (w, v) -> {});
    }

    public static <W extends Widget> PropertySpec<W> of(String name, Kind kind,
            @Nullable Object defaultValue, BiConsumer<W, Object> applier) {
        return new PropertySpec<>(name, kind, defaultValue, List.of(), applier);
    }

    public static <W extends Widget> PropertySpec<W> choice(
            String name, List<String> options, String defaultValue, BiConsumer<W, Object> applier) {
        // The options are copied, so later changes to the caller's list do not affect this spec.
        return new PropertySpec<>(name, Kind.CHOICE, defaultValue, List.copyOf(options), applier);
    }

    public void apply(Widget widget, Object value) {
        // The cast is unchecked. The caller must pass a widget of this spec's type; a mismatch
        // only surfaces when the applier uses it.
        applier.accept((W) widget, value);
    }

    // Converters (loose value -> typed), tolerant of missing or malformed values.

    public static String asString(@Nullable Object value) {
        // Null becomes "" rather than "null", so the other converters see an empty string and fall
        // back to their defaults.
        return value == null ? "" : String.valueOf(value);
    }

    /** Text that may be a translatable key: "$some.lang.key" resolves as a translatable. */
    public static Component asText(@Nullable Object value) {
        String text = asString(value);
        return text.startsWith("$") ? Component.translatable(text.substring(1)) : Component.literal(text);
    }

    public static int asInt(@Nullable Object value) {
        // A Number is truncated toward zero (12.6 -> 12), while text is rounded ("12.6" -> 13).
        if (value instanceof Number n) return n.intValue();
        try {
            // Text is parsed as a double, so "1e3" gives 1000. Empty or malformed text gives 0.
            return (int) Math.round(Double.parseDouble(asString(value)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double asDouble(@Nullable Object value) {
        if (value instanceof Number n) return n.doubleValue();
        try {
            return Double.parseDouble(asString(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean asBool(@Nullable Object value) {
        if (value instanceof Boolean b) return b;
        // Only "true", in any case, gives true. Null and any other text give false.
        return Boolean.parseBoolean(asString(value));
    }

    public static List<String> asList(@Nullable Object value) {
        // List items are stringified as they are, without the blank-skipping and trimming that the
        // text path does.
        if (value instanceof List<?> list) {
            List<String> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(String.valueOf(item));
            return out;
        }
        String text = asString(value);
        List<String> out = new ArrayList<>();
        // For example, "a, ,b" gives [a, b], and empty text gives an empty list.
        for (String part : text.split(",")) {
            if (!part.isBlank()) out.add(part.strip());
        }
        return out;
    }

    /** ARGB color from a number, or a hex string (#RRGGBB, #AARRGGBB, 0xAARRGGBB, RRGGBB). */
    public static int asColor(@Nullable Object value) {
        if (value instanceof Number n) return n.intValue();
        String text = asString(value).strip();
        if (text.startsWith("#")) text = text.substring(1);
        if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2);
        try {
            long parsed = Long.parseLong(text, 16);
            // up to 6 digits gets full alpha; longer is taken as AARRGGBB as written.
            return text.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
        } catch (NumberFormatException e) {
            // Empty or unparsable text gives opaque white.
            return 0xFFFFFFFF;
        }
    }

    @Nullable
    public static Identifier asId(@Nullable Object value) {
        String text = asString(value).strip();
        // Empty text gives null, and so does malformed text, because tryParse returns null for it.
        return text.isEmpty() ? null : Identifier.tryParse(text);
    }

    @Nullable
    public Object defaultValue() {
        return defaultValue;
    }
}
