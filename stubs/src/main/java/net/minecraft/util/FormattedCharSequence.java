// Stand-in for Minecraft's FormattedCharSequence: here it carries its plain text and style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        record Plain(String text, Style style) implements FormattedCharSequence {
        }
        return new Plain(text, style);
    }
}
