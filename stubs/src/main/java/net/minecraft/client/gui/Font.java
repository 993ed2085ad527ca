// Stand-in for Minecraft's Font: every character advances 6 pixels, lines are 9 pixels high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** Word wrap at spaces and line breaks; a word longer than a line is broken. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Only the outer component's style is kept, for every line, and widths count characters;
        // the game's Font splits by measured glyph widths and keeps each part's own style.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        int max = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (!line.isEmpty() && line.length() + 1 + word.length() <= max) {
                    line.append(' ').append(word);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                }
                while (word.length() > max) {
                    lines.add(FormattedCharSequence.forward(word.substring(0, max), style));
                    word = word.substring(max);
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / ADVANCE);
        return chars >= text.codePointCount(0, text.length()) ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
