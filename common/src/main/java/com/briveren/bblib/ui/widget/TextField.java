package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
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
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A single-line text input with caret, selection and clipboard.
 *
 * <p>Typing, pasting, deleting and the wheel are edits: they pass the filter (a test of the whole
 * new text) and the maximum length, then run {@link #onChanged()} and the responder.
 * {@link #setValue} is not an edit and notifies nobody. Enter, and losing the focus unless turned
 * off, commit the value; an invalid value is never committed. Validation messages show (red frame,
 * tooltip) once the user has edited the field.</p>
 */
public class TextField extends Widget implements Validatable {
    public static final int HEIGHT = 14;
    /** Space between the frame and the text. */
    private static final int INSET = 4;
    /** Ticks per caret blink phase. */
    private static final int BLINK = 6;

    private String text = "";
    private int cursor;
    /** The other end of the selection; equal to the cursor when nothing is selected. */
    private int anchor;
    /** The first character shown, so the caret stays in view. */
    private int firstVisible;
    private int maxLength = 64;
    private boolean editable = true;
    private boolean commitOnFocusLoss = true;
    /** Edited by the user since the last setValue; only then do validation messages show. */
    private boolean dirty;
    private int blink;
    @Nullable private Component hint;
    private Predicate<String> filter = text -> true;
    @Nullable private Validator<String> validator;
    @Nullable private Consumer<String> responder;
    @Nullable private Consumer<String> onCommit;
    @Nullable private BiFunction<String, Boolean, Optional<String>> onScroll;

    public TextField() {
        focusable(true);
    }

    /** Longer text is cut, also the text already there. */
    public TextField maxLength(int maxLength) {
        this.maxLength = Math.max(0, maxLength);
        if (text.length() > this.maxLength) {
            text = text.substring(0, this.maxLength);
            cursor = Math.min(cursor, text.length());
            anchor = Math.min(anchor, text.length());
        }
        return this;
    }

    public TextField commitOnFocusLoss(boolean commit) {
        this.commitOnFocusLoss = commit;
        return this;
    }

    public TextField validation(@Nullable Validator<String> validator) {
        this.validator = validator;
        return this;
    }

    /** Shown dim while the field is empty and not focused. */
    public TextField hint(@Nullable Component hint) {
        this.hint = hint;
        return this;
    }

    /** A read-only field still selects and copies. */
    public TextField editable(boolean editable) {
        this.editable = editable;
        return this;
    }

    /** Whole-text acceptance: an edit whose result fails it is dropped. */
    public TextField filter(Predicate<String> filter) {
        this.filter = filter;
        return this;
    }

    /** Called with the new text after every edit. */
    public TextField responder(@Nullable Consumer<String> responder) {
        this.responder = responder;
        return this;
    }

    public TextField onCommit(@Nullable Consumer<String> onCommit) {
        this.onCommit = onCommit;
        return this;
    }

    /** The wheel: (text, up) gives the replacement text, or empty to leave it. */
    public TextField onScroll(@Nullable BiFunction<String, Boolean, Optional<String>> onScroll) {
        this.onScroll = onScroll;
        return this;
    }

    public String value() {
        return text;
    }

    /** Sets the text without notifying anyone; the caret goes to the end. */
    public void setValue(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = anchor = text.length();
        firstVisible = 0;
        dirty = false;
    }

    public void selectAll() {
        anchor = 0;
        cursor = text.length();
    }

    /** Counts the current text as the user's edit: messages show and the responder runs. */
    public void markDirty() {
        dirty = true;
        changed();
    }

    /** Replaces the whole text as an edit, without the filter (a subclass's own value). */
    protected void replaceText(String value) {
        edit(value, value.length());
    }

    @Override
    @Nullable
    public Component validationError() {
        return Validator.check(validator, text);
    }

    /** Hands a valid value to the commit action. */
    public void commit() {
        if (onCommit != null && isValid()) {
            onCommit.accept(text);
        }
    }

    /**
     * Enter commits. It is kept here while the value is invalid (the message shows) or a commit
     * action took it, and goes on to the parents (a form accepting) otherwise.
     */
    protected boolean onEnter() {
        if (!isValid()) {
            dirty = true;
            return true;
        }
        commit();
        return onCommit != null;
    }

    /** After each edit, before the responder. */
    protected void onChanged() {
    }

    private void changed() {
        String before = text;
        onChanged();
        // A replaceText run by onChanged has told the responder already.
        if (responder != null && text.equals(before)) {
            responder.accept(text);
        }
    }

    private void edit(String next, int caret) {
        text = next;
        cursor = anchor = caret;
        dirty = true;
        blink = 0;
        changed();
    }

    private int selStart() {
        return Math.min(cursor, anchor);
    }

    private int selEnd() {
        return Math.max(cursor, anchor);
    }

    /** Replaces the selection, cut to what the maximum length leaves room for. */
    private void insert(String insert) {
        int start = selStart();
        int end = selEnd();
        int room = maxLength - (text.length() - (end - start));
        if (insert.length() > room) {
            insert = insert.substring(0, Math.max(0, room));
        }
        String next = text.substring(0, start) + insert + text.substring(end);
        if (!next.equals(text) && filter.test(next)) {
            edit(next, start + insert.length());
        }
    }

    /** The selection, else one character before (-1) or after (1) the caret. */
    private void delete(int direction) {
        if (cursor == anchor) {
            anchor = Math.max(0, Math.min(text.length(), cursor + direction));
        }
        insert("");
    }

    private void moveCursor(int to, boolean select) {
        cursor = Math.max(0, Math.min(text.length(), to));
        if (!select) {
            anchor = cursor;
        }
        blink = 0;
    }

    private static String allowed(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().filter(TextField::allowed).forEach(out::appendCodePoint);
        return out.toString();
    }

    private static boolean allowed(int codepoint) {
        return codepoint >= ' ' && codepoint != 127;
    }

    // --- input ---

    @Override
    protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && shortcut(key)) return true;
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                return onEnter();
            }
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                if (editable) {
                    delete(key == GLFW.GLFW_KEY_DELETE ? 1 : -1);
                }
            }
            // Without shift, an arrow drops the selection at its side.
            case GLFW.GLFW_KEY_LEFT -> moveCursor(shift || cursor == anchor ? cursor - 1 : selStart(), shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursor(shift || cursor == anchor ? cursor + 1 : selEnd(), shift);
            case GLFW.GLFW_KEY_HOME -> moveCursor(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursor(text.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Ctrl+A, C, X and V; other shortcuts (save, undo) are the screen's. */
    private boolean shortcut(int key) {
        String selected = text.substring(selStart(), selEnd());
        switch (key) {
            case GLFW.GLFW_KEY_A -> selectAll();
            case GLFW.GLFW_KEY_C -> Minecraft.getInstance().keyboardHandler.setClipboard(selected);
            case GLFW.GLFW_KEY_X -> {
                Minecraft.getInstance().keyboardHandler.setClipboard(selected);
                if (editable) {
                    insert("");
                }
            }
            case GLFW.GLFW_KEY_V -> {
                if (editable) {
                    insert(allowed(Minecraft.getInstance().keyboardHandler.getClipboard()));
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean onCharTyped(int codepoint, int modifiers) {
        if (!editable || !allowed(codepoint)) return false;
        insert(Character.toString(codepoint));
        return true;
    }

    /** The character boundary nearest a local x. */
    private int indexAt(double lx) {
        Font font = TextUtil.font();
        String shown = text.substring(firstVisible);
        // Half a character's width rounds to the nearer boundary.
        int px = (int) lx - INSET + font.width("_") / 2;
        return firstVisible + font.plainSubstrByWidth(shown, Math.max(0, px)).length();
    }

    @Override
    protected boolean onMouseClicked(double lx, double ly, int button) {
        if (button != 0) return false;
        moveCursor(indexAt(lx), Modifiers.shift());
        return true;
    }

    @Override
    protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
        if (button != 0) return false;
        moveCursor(indexAt(lx), true);
        return true;
    }

    @Override
    protected boolean onMouseScrolled(double lx, double ly, double scrollX, double scrollY) {
        if (onScroll == null || !editable || scrollY == 0) return false;
        onScroll.apply(text, scrollY > 0).ifPresent(next -> {
            if (!next.equals(text)) {
                replaceText(next);
            }
        });
        return true;
    }

    @Override
    public boolean acceptsScrollWhileFocused() {
        return true;
    }

    @Override
    protected void onFocusGained() {
        blink = 0;
    }

    @Override
    protected void onFocusLost() {
        if (commitOnFocusLoss) {
            commit();
        }
    }

    @Override
    @Nullable
    protected CursorType ownCursor() {
        return isEnabled() ? CursorType.IBEAM : null;
    }

    @Override
    public List<Component> tooltipLines() {
        return dirty ? Validator.withError(super.tooltipLines(), validationError()) : super.tooltipLines();
    }

    @Override
    protected void tick() {
        blink++;
    }

    // --- painting ---

    @Override
    protected Size measure() {
        return new Size(100, HEIGHT);
    }

    @Override
    protected void paint(UiGraphics g) {
        Rect r = localRect();
        Font font = g.font();
        boolean focused = isFocused();
        ColorToken frame = dirty && validationError() != null ? ColorToken.NEGATIVE
                : focused ? ColorToken.FOCUS : ColorToken.BORDER;
        g.fill(r, g.color(ColorToken.FIELD_BG));
        g.outline(r, g.color(frame));
        int inner = Math.max(0, r.w() - 2 * INSET);
        int y = (r.h() - 8) / 2;
        // Scroll so the caret stays inside the field.
        firstVisible = Math.min(firstVisible, cursor);
        while (firstVisible < cursor && font.width(text.substring(firstVisible, cursor)) > inner) {
            firstVisible++;
        }
        g.pushScissor(new Rect(INSET - 1, 1, inner + 2, Math.max(0, r.h() - 2)));
        if (text.isEmpty() && hint != null && !focused) {
            g.text(hint, INSET, y, g.color(ColorToken.TEXT_DIM));
        } else {
            String shown = font.plainSubstrByWidth(text.substring(firstVisible), inner);
            int from = Math.max(selStart(), firstVisible);
            int to = Math.min(selEnd(), firstVisible + shown.length());
            if (focused && from < to) {
                int x0 = INSET + font.width(text.substring(firstVisible, from));
                g.fill(new Rect(x0, y - 1, font.width(text.substring(from, to)), 10), g.color(ColorToken.SELECTION));
            }
            boolean live = editable && isEnabled();
            g.text(Component.literal(shown), INSET, y, g.color(live ? ColorToken.TEXT : ColorToken.TEXT_DIM));
            if (focused && live && blink / BLINK % 2 == 0) {
                int x = INSET + font.width(text.substring(firstVisible, cursor));
                g.vLine(x, y - 1, y + 8, g.color(ColorToken.TEXT));
            }
        }
        g.popScissor();
    }
}
