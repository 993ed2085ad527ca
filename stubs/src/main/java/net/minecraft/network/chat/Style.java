// Stand-in for Minecraft's Style: an immutable set of text attributes.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

/**
 * Only these seven attributes are kept. Minecraft's Style also holds a hover event, an insertion
 * string and a font.
 */
public record Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic,
        @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated,
        @Nullable ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    public @Nullable TextColor getColor() {
        return color;
    }

    public Style withColor(@Nullable TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withColor(@Nullable ChatFormatting f) {
        return withColor(f == null ? null : TextColor.fromLegacyFormat(f));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean b) {
        return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withItalic(@Nullable Boolean b) {
        return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent);
    }

    public Style withUnderlined(@Nullable Boolean b) {
        return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent);
    }

    public Style withStrikethrough(@Nullable Boolean b) {
        return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent);
    }

    public Style withObfuscated(@Nullable Boolean b) {
        return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent);
    }

    public Style withClickEvent(@Nullable ClickEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e);
    }

    /** As vanilla: a colour replaces the colour, a format code sets its flag, RESET clears all. */
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }
}
