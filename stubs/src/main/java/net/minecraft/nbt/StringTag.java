// Stand-in for Minecraft's StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public byte getId() {
        return TAG_STRING;
    }

    public StringTag copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    public String toString() {
        return quoteAndEscape(value);
    }

    /** Quotes with " unless the text holds a " before any ', escaping backslashes, that quote and control characters. */
    public static String quoteAndEscape(String text) {
        StringBuilder out = new StringBuilder(" ");
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '"' || c == '\'') {
                if (c != '\\' && quote == 0) {
                    quote = c == '"' ? '\'' : '"';
                }
                out.append(c == '\\' || c == quote ? "\\" : "").append(c);
            } else if (c < ' ') {
                int i = "\b\t\n\f\r".indexOf(c);
                out.append(i >= 0 ? "\\" + "btnfr".charAt(i) : String.format("\\x%02x", (int) c));
            } else {
                out.append(c);
            }
        }
        quote = quote == 0 ? '"' : quote;
        out.setCharAt(0, quote);
        return out.append(quote).toString();
    }
}
