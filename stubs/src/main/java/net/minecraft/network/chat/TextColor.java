// Stand-in for Minecraft's TextColor: an RGB value with an optional serialized name.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public class TextColor {
    private final int value;
    private final @Nullable String name;

    protected TextColor(int rgb, @Nullable String name) {
        this.value = rgb & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting format) {
        Integer rgb = format.getColor();
        return rgb == null ? null : new TextColor(rgb, format.getName());
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && value == c.value && Objects.equals(name, c.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
