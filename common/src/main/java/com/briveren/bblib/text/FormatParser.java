package com.briveren.bblib.text;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Turns legacy format codes ('&' or '§' and a code character) into styled text.
 */
public final class FormatParser {
    /**
     * Colour codes beyond the vanilla ones, such as 'z' for the rainbow. Mutable: mods may add
     * their own codes.
     */
    public static final Map<Character, TextColor> SPECIAL_CODES = new ConcurrentHashMap<>();

    private FormatParser() {
    }

    /**
     * As in vanilla, a colour code also clears the formats before it and 'r' clears everything.
     * Vanilla codes take precedence over special ones; a code neither knows, and a code character
     * at the very end, stay in the text as written.
     */
    public static MutableComponent parse(String text) {
        MutableComponent out = Component.empty();
        StringBuilder run = new StringBuilder();
        Style style = Style.EMPTY;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == '&' || c == '\u00a7') && i + 1 < text.length()) {
                char code = text.charAt(i + 1);
                ChatFormatting format = ChatFormatting.getByCode(code);
                TextColor special = format == null ? SPECIAL_CODES.get(code) : null;
                if (format != null || special != null) {
                    flush(out, run, style);
                    if (special != null) {
                        style = Style.EMPTY.withColor(special);
                    } else {
                        style = format.isColor() ? Style.EMPTY.withColor(format) : style.applyFormat(format);
                    }
                    i++;
                    continue;
                }
            }
            run.append(c);
        }
        flush(out, run, style);
        return out;
    }

    private static void flush(MutableComponent out, StringBuilder run, Style style) {
        if (!run.isEmpty()) {
            out.append(Component.literal(run.toString()).setStyle(style));
            run.setLength(0);
        }
    }
}
