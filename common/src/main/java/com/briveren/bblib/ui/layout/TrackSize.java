package com.briveren.bblib.ui.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One column or row scheme of a {@linkplain TableLayout#columnSizes table}. Three kinds:
 * <ul>
 *   <li>{@code FIXED} ({@code "96"}) — exact pixels;</li>
 *   <li>{@code STAR} ({@code "2*"}, bare {@code "*"} means 1) — a proportional share of the space
 *       left over after the other tracks;</li>
 *   <li>{@code AUTO} (empty or {@code "auto"}) — sized to its content.</li>
 * </ul>
 * Malformed input falls back to {@link #AUTO}.
 */
public record TrackSize(Kind kind, float value) {
    public enum Kind { AUTO, FIXED, STAR }

    public static final TrackSize AUTO = new TrackSize(Kind.AUTO, 0);

    public static TrackSize fixed(int pixels) {
        // Negative pixel counts clamp to 0.
        return new TrackSize(Kind.FIXED, Math.max(0, pixels));
    }

    public static TrackSize star(float weight) {
        // The weight is not checked here; parse only builds positive weights.
        return new TrackSize(Kind.STAR, weight);
    }

    /** Parses {@code "96"}, {@code "2*"}, {@code "*"}, {@code ""} or {@code "auto"}; anything else is {@link #AUTO}. */
    public static TrackSize parse(String text) {
        // Lowercased so "AUTO" and "Auto" match.
        String clean = text.strip().toLowerCase(Locale.ROOT);
        try {
            if (clean.endsWith("*")) {
                String weight = clean.substring(0, clean.length() - 1).strip();
                // A bare "*" is weight 1. "0*" and "-2*" fall back to AUTO, and an unparsable
                // weight throws into the AUTO fallback.
                float value = weight.isEmpty() ? 1f : Float.parseFloat(weight);
                return value > 0f ? star(value) : AUTO;
            }
            if (clean.isEmpty() || clean.equals("auto")) {
                return AUTO;
            }
            int value = Integer.parseInt(clean);
            // Negative pixel counts fall back to AUTO rather than clamping.
            return value >= 0 ? fixed(value) : AUTO;
        } catch (NumberFormatException e) {
            return AUTO;
        }
    }

    /** Parses a comma-separated scheme list ({@code "96,1*,auto"}); a blank string yields no tracks. */
    public static List<TrackSize> parseList(String schemes) {
        List<TrackSize> result = new ArrayList<>();
        if (schemes.isBlank()) {
            return result;
        }
        // split drops trailing empty parts, so "96,," yields one track. The missing tracks are
        // AUTO anyway.
        for (String part : schemes.split(",")) {
            result.add(parse(part));
        }
        return result;
    }
}
