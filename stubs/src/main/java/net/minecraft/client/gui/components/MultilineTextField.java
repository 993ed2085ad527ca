// Stand-in for Minecraft's MultilineTextField: the text, caret and selection anchor (selectCursor,
// a mixin accessor target) of a multi-line edit box, with editing, caret moves and word wrap by
// Font width.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

public class MultilineTextField {
    private final Font font;
    private final int width;
    private final List<StringView> lines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = Integer.MAX_VALUE;

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        reflow();
    }

    public void setCharacterLimit(int limit) {
        characterLimit = limit;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = selectCursor = value.length();
        reflow();
    }

    public String value() {
        return value;
    }

    /** Replaces the selection, cut to the room the character limit leaves. */
    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) return;
        StringView sel = getSelected();
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(c -> c == '\n' || c >= ' ' && c != 127).forEach(clean::appendCodePoint);
        int room = characterLimit - (value.length() - (sel.endIndex() - sel.beginIndex()));
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        value = value.substring(0, sel.beginIndex()) + insert + value.substring(sel.endIndex());
        cursor = selectCursor = sel.beginIndex() + insert.length();
        reflow();
    }

    /** Deletes the selection, else {@code length} characters from the caret (negative: before it). */
    public void deleteText(int length) {
        if (!hasSelection()) {
            selectCursor = Math.max(0, Math.min(value.length(), cursor + length));
        }
        insertText("");
    }

    public int cursor() {
        return cursor;
    }

    /** While true, caret moves extend the selection. */
    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public StringView getSelected() {
        return new StringView(Math.min(cursor, selectCursor), Math.max(cursor, selectCursor));
    }

    public boolean hasSelection() {
        return cursor != selectCursor;
    }

    public String getSelectedText() {
        StringView sel = getSelected();
        return value.substring(sel.beginIndex(), sel.endIndex());
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getLineAtCursor() {
        for (int i = 0; i < lines.size(); i++) {
            if (cursor >= lines.get(i).beginIndex() && cursor <= lines.get(i).endIndex()) return i;
        }
        return lines.size() - 1;
    }

    public StringView getLineView(int line) {
        return lines.get(Math.max(0, Math.min(lines.size() - 1, line)));
    }

    public Iterable<StringView> iterateLines() {
        return List.copyOf(lines);
    }

    public void seekCursor(Whence whence, int position) {
        int to = switch (whence) {
            case ABSOLUTE -> position;
            case RELATIVE -> cursor + position;
            case END -> value.length() + position;
        };
        cursor = Math.max(0, Math.min(value.length(), to));
        if (!selecting) {
            selectCursor = cursor;
        }
    }

    /** Up or down by lines, keeping the caret's x as near as the characters allow. */
    public void seekCursorLine(int offset) {
        StringView from = getLineView(getLineAtCursor());
        int x = font.width(value.substring(from.beginIndex(), cursor));
        StringView to = getLineView(getLineAtCursor() + offset);
        seekCursor(Whence.ABSOLUTE, to.beginIndex() + font.plainSubstrByWidth(value.substring(to.beginIndex(), to.endIndex()), x).length());
    }

    /** A point in the text's own pixels, (0, 0) at the first line's start. */
    public void seekCursorToPoint(double x, double y) {
        StringView line = getLineView((int) Math.floor(y / font.lineHeight));
        String text = value.substring(line.beginIndex(), line.endIndex());
        seekCursor(Whence.ABSOLUTE, line.beginIndex() + font.plainSubstrByWidth(text, (int) x).length());
    }

    /** Lines break at newlines, and before a word (or inside one) that would pass the width. */
    private void reflow() {
        lines.clear();
        int start = 0;
        int space = -1;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n') {
                lines.add(new StringView(start, i));
                start = i + 1;
                space = -1;
            } else if (font.width(value.substring(start, i + 1)) > width && i > start) {
                // The space a line breaks at belongs to neither line.
                int end = c == ' ' ? i : space > start ? space : i;
                lines.add(new StringView(start, end));
                start = end == i && c != ' ' ? i : end + 1;
                space = -1;
            } else if (c == ' ') {
                space = i;
            }
        }
        lines.add(new StringView(start, value.length()));
    }

    public record StringView(int beginIndex, int endIndex) {
    }
}
