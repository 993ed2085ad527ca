/*
 * Builds a text area on the game's MultilineTextField, which does the editing, wrapping and
 * selection. This class turns key, character and mouse events into calls on that field, keeps its
 * own vertical scroll in pixels, and paints the lines, selection and caret itself. Edits go
 * through edited(), which marks the text dirty so validation starts to show. Caret moves go
 * through move() or revealCursor(), which scroll the caret into view. The field's wrap width is
 * fixed when it is made, so onResized replaces the field and carries over the text, caret and
 * selection. tick advances the blink counter that paint reads.
 */
package com.briveren.bblib.ui.widget;

import com.briveren.bblib.mixin.MultilineTextFieldAccessor;
import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.AcceptsShiftEnter;
import com.briveren.bblib.ui.core.CursorType;
import com.briveren.bblib.ui.core.Validatable;
import com.briveren.bblib.ui.core.Validator;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.Modifiers;
import com.briveren.bblib.ui.util.TextUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Multi-line text input over the game's {@link MultilineTextField}, wrapped to the widget's width
 * and scrolled vertically. Enter breaks the line; with a confirm action set, shift-Enter runs it.
 * Validation shows like {@link TextField}'s, once the user has edited the text.
 */
public class TextArea extends Widget implements Validatable, AcceptsShiftEnter {
    /**
     * Space between the frame and the text on every side.
     */
    private static final int PADDING = 4;
    /**
     * Ticks per blink phase: the caret shows for 6 ticks, then hides for 6.
     */
    private static final int BLINK = 6;

    /**
     * Not final: replaced whenever the wrap width changes.
     */
    private MultilineTextField field;
    /** The wrap width the field was made for. */
    private int wrapWidth;
    /**
     * The character limit, applied to each new field.
     */
    private int maxLength = 1024;
    /** Pixels scrolled down. */
    private int scroll;
    /**
     * Set by user edits and cleared by setValue. Validation errors show only while it is set.
     */
    private boolean dirty;
    /**
     * Ticks since the last input. It is reset so the caret shows right after typing or moving.
     */
    private int blink;
    @Nullable private Component placeholder;
    @Nullable private Validator<String> validator;
    @Nullable private Runnable onConfirm;

    public TextArea() {
        focusable(true);
        // The natural width of 120 from measure, minus padding on both sides: 112.
        wrapWidth = 120 - 2 * PADDING;
        field = newField(wrapWidth);
    }

    private MultilineTextField newField(int width) {
        MultilineTextField f = new MultilineTextField(TextUtil.font(), width);
        f.setCharacterLimit(maxLength);
        return f;
    }

    public TextArea maxLength(int maxLength) {
        // A negative limit becomes 0.
        this.maxLength = Math.max(0, maxLength);
        field.setCharacterLimit(this.maxLength);
        if (field.value().length() > this.maxLength) {
            // Setting the text again makes the field cut it to the new limit.
            field.setValue(field.value());
        }
        return this;
    }

    /** Shown dim while the text is empty and the area not focused. */
    public TextArea placeholder(@Nullable Component placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public TextArea validation(@Nullable Validator<String> validator) {
        this.validator = validator;
        return this;
    }

    /** Run by shift-Enter; null lets shift-Enter break the line. */
    public TextArea onConfirm(@Nullable Runnable onConfirm) {
        this.onConfirm = onConfirm;
        return this;
    }

    public String value() {
        return field.value();
    }

    /** Sets the text without counting it as an edit; the caret goes to the end. */
    public void setValue(String value) {
        field.setValue(value);
        // Scroll goes back to the top, and the text counts as unedited, so no error shows until
        // the user types.
        scroll = 0;
        dirty = false;
    }

    @Override
    @Nullable
    public Component validationError() {
        return Validator.check(validator, field.value());
    }

    @Override
    public void onShiftEnter() {
        if (onConfirm != null) {
            onConfirm.run();
        }
    }

    @Override
    public boolean acceptsOnShiftEnter() {
        // Claims shift-Enter only while there is a confirm action.
        return onConfirm != null;
    }

    @Override
    protected void onResized() {
        // At least 1, so a widget narrower than its padding still gives the field a positive
        // width. Example: width 200 gives 192.
        int width = Math.max(1, width() - 2 * PADDING);
        // At the same width the current field and all its state are kept.
        if (width == wrapWidth) return;
        // The game's field wraps at a width fixed when it is made, so a new one takes the text.
        MultilineTextField old = field;
        wrapWidth = width;
        field = newField(width);
        field.setValue(old.value());
        // The caret keeps its character index under the new wrapping, though it may fall on
        // another line.
        field.seekCursor(Whence.ABSOLUTE, old.cursor());
        if (old.hasSelection()) {
            // The anchor is private to the game's field; the accessor carries it over.
            ((MultilineTextFieldAccessor) field).bblib$setSelectCursor(((MultilineTextFieldAccessor) old).bblib$getSelectCursor());
        }
    }

    // --- input ---

    private void edited() {
        // Any edit counts, so validation shows from the first keystroke.
        dirty = true;
        revealCursor();
    }

    private void revealCursor() {
        blink = 0;
        int line = TextUtil.font().lineHeight;
        int top = field.getLineAtCursor() * line;
        int view = height() - 2 * PADDING;
        // First pull the scroll up to the caret line's top, then push it down until the line's
        // bottom fits the view. Example: view 32, line height 9, top 36 and scroll 0 give min 0,
        // then max 36 + 9 - 32 = 13.
        scroll = Math.min(scroll, top);
        scroll = Math.max(scroll, top + line - view);
        clampScroll();
    }

    private void clampScroll() {
        int content = field.getLineCount() * TextUtil.font().lineHeight;
        // The largest scroll is the content height minus the view height. When the content is
        // shorter than the view, that bound is negative and Math.max raises it to 0.
        scroll = Math.max(0, Math.min(scroll, content - (height() - 2 * PADDING)));
    }

    private void move(boolean select, Runnable seek) {
        // Selecting is on only for the seek, so later moves and edits do not keep stretching the
        // selection.
        field.setSelecting(select);
        seek.run();
        field.setSelecting(false);
        revealCursor();
    }

    @Override
    protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        var clipboard = Minecraft.getInstance().keyboardHandler;
        switch (key) {
            case GLFW.GLFW_KEY_A -> {
                if (!ctrl) return false;
                // Select all: the caret goes to 0 without selecting, then seeks to the end while
                // selecting, which leaves the anchor at 0.
                move(false, () -> field.seekCursor(Whence.ABSOLUTE, 0));
                move(true, () -> field.seekCursor(Whence.END, 0));
            }
            case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X -> {
                if (!ctrl) return false;
                // Both C and X copy. Only X, and only with a selection, then removes the selected
                // text.
                clipboard.setClipboard(field.getSelectedText());
                if (key == GLFW.GLFW_KEY_X && field.hasSelection()) {
                    field.deleteText(0);
                    edited();
                }
            }
            case GLFW.GLFW_KEY_V -> {
                if (!ctrl) return false;
                // The clipboard text is inserted at the caret and replaces any selection.
                field.insertText(clipboard.getClipboard());
                edited();
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter and keypad Enter both insert a line break, whatever the modifiers.
                field.insertText("\n");
                edited();
            }
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                // Delete removes the character after the caret, Backspace the one before.
                field.deleteText(key == GLFW.GLFW_KEY_DELETE ? 1 : -1);
                edited();
            }
            // With shift the selection grows from its anchor; without, it does not.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> move(shift,
                    () -> field.seekCursor(Whence.RELATIVE, key == GLFW.GLFW_KEY_LEFT ? -1 : 1));
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> move(shift,
                    () -> field.seekCursorLine(key == GLFW.GLFW_KEY_UP ? -1 : 1));
            case GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_END -> move(shift, () -> {
                boolean home = key == GLFW.GLFW_KEY_HOME;
                // The caret's wrapped line, so Home and End go to the ends of the visible line,
                // not of the paragraph.
                MultilineTextField.StringView line = field.getLineView(field.getLineAtCursor());
                // With ctrl, the start or end of the whole text.
                if (ctrl) {
                    field.seekCursor(home ? Whence.ABSOLUTE : Whence.END, 0);
                } else {
                    field.seekCursor(Whence.ABSOLUTE, home ? line.beginIndex() : line.endIndex());
                }
            });
            default -> {
                // Other keys are left unhandled, so other handlers can take them.
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean onCharTyped(int codepoint, int modifiers) {
        // Control characters below space, and 127, are left to key handling.
        if (codepoint < ' ' || codepoint == 127) return false;
        field.insertText(Character.toString(codepoint));
        edited();
        return true;
    }

    private void seekTo(double lx, double ly, boolean select) {
        // Converts local pixels to the field's text coordinates by taking off the padding and
        // adding the scroll. Example: ly 20 with scroll 18 gives 34.
        move(select, () -> field.seekCursorToPoint(lx - PADDING, ly - PADDING + scroll));
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        if (button != 0) return false;
        // Shift-click extends the selection from the existing anchor.
        seekTo(lx, ly, Modifiers.shift());
        return true;
    }

    @Override
    protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
        if (button != 0) return false;
        // A drag always selects, from the anchor set by the press.
        seekTo(lx, ly, true);
        return true;
    }

    /** Scrolls by a line per notch while there is more to show; else the wheel goes on. */
    @Override
    protected boolean onMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        int before = scroll;
        // Example: one notch up (scrollY 1) with a line height of 9 moves 9 pixels toward the top.
        scroll -= (int) Math.round(scrollY * TextUtil.font().lineHeight);
        clampScroll();
        // Unchanged after clamping, at either end, means false, so the wheel can go on to an outer
        // widget.
        return scroll != before;
    }

    @Override
    @Nullable
    protected CursorType ownCursor() {
        return isEnabled() ? CursorType.IBEAM : null;
    }

    @Override
    public List<Component> tooltipLines() {
        // The error joins the tooltip only after an edit.
        return dirty ? Validator.withError(super.tooltipLines(), validationError()) : super.tooltipLines();
    }

    @Override
    protected void tick() {
        blink++;
    }

    // --- painting ---

    @Override
    protected Size measure() {
        return new Size(120, 40);
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        Font font = g.font();
        boolean focused = isFocused();
        // The frame color checks an error first, then focus, then falls back to the plain border.
        ColorToken frame = dirty && validationError() != null ? ColorToken.NEGATIVE
                : focused ? ColorToken.FOCUS : ColorToken.BORDER;
        g.fill(r, g.color(ColorToken.FIELD_BG));
        g.outline(r, g.color(frame));
        Rect inner = new Rect(PADDING, PADDING, Math.max(0, r.w() - 2 * PADDING), Math.max(0, r.h() - 2 * PADDING));
        // Clipped just inside the one-pixel outline, so lines scrolled partly out of view stay
        // inside the frame.
        g.pushScissor(new Rect(1, 1, Math.max(0, r.w() - 2), Math.max(0, r.h() - 2)));
        String value = field.value();
        if (value.isEmpty() && placeholder != null && !focused) {
            g.text(placeholder, PADDING, PADDING, g.color(ColorToken.TEXT_DIM));
        }
        MultilineTextField.StringView sel = field.getSelected();
        int cursorLine = field.getLineAtCursor();
        int y = PADDING - scroll;
        int index = 0;
        for (MultilineTextField.StringView line : field.iterateLines()) {
            // Only lines that overlap the widget's height are drawn, but y and index advance for
            // every line, so positions and the caret line stay right.
            if (y + font.lineHeight > 0 && y < r.h()) {
                // The overlap of the selection with this line. from < to only when the selection
                // covers part of the line.
                int from = Math.max(sel.beginIndex(), line.beginIndex());
                int to = Math.min(sel.endIndex(), line.endIndex());
                if (focused && from < to) {
                    // The highlight starts at the width of this line's text before the selection.
                    int x0 = PADDING + font.width(value.substring(line.beginIndex(), from));
                    g.fill(new Rect(x0, y - 1, font.width(value.substring(from, to)), font.lineHeight + 1),
                            g.color(ColorToken.SELECTION));
                }
                g.text(Component.literal(value.substring(line.beginIndex(), line.endIndex())), PADDING, y,
                        g.color(isEnabled() ? ColorToken.TEXT : ColorToken.TEXT_DISABLED));
                // Example: blink 0 to 5 shows the caret, and 6 to 11 hides it.
                if (focused && index == cursorLine && blink / BLINK % 2 == 0) {
                    // The caret's x is the width of the text from the line start to the caret.
                    int x = PADDING + font.width(value.substring(line.beginIndex(), field.cursor()));
                    g.vLine(x, y - 1, y + 8, g.color(ColorToken.TEXT));
                }
            }
            y += font.lineHeight;
            index++;
        }
        g.popScissor();
        // A scroll bar in the right padding while the text is taller than the view.
        int content = field.getLineCount() * font.lineHeight;
        if (content > inner.h() && inner.h() > 0) {
            // The thumb's share of the bar matches the view's share of the content, with a minimum
            // of 4. Example: view 32 and content 64 give 16.
            int bar = Math.max(4, inner.h() * inner.h() / content);
            // Example: inner.y() 4, view 32, content 64, bar 16 and scroll 32 (the maximum) give
            // top = 4 + 16 * 32 / 32 = 20, so the thumb ends at 36, the bottom of the view.
            int top = inner.y() + (inner.h() - bar) * scroll / (content - inner.h());
            // A two-pixel bar in the right padding, just inside the outline.
            g.fill(new Rect(r.w() - 3, top, 2, bar), g.color(ColorToken.BORDER_SOFT));
        }
    }
}
