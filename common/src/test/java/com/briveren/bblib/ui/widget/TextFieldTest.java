/*
 * Tests the text input widgets TextField, IntField, DecimalField, SearchBox and TextArea. Each is
 * placed on a UiRoot and driven by clicks, wheel notches, typed characters and key presses with
 * GLFW modifiers. The static helpers place, type and frame are shared with the dialog tests. frame
 * renders one frame into a recorder and flushes the tooltip afterwards, so a tooltip is the last
 * drawn string.
 */
package com.briveren.bblib.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.render.UiGraphics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class TextFieldTest {
    static <W extends Widget> W place(UiRoot root, W widget, int x, int y, int w, int h) {
        // Returns the widget itself so that callers keep its concrete type after setBounds.
        root.add(widget).setBounds(new Rect(x, y, w, h));
        return widget;
    }

    static void type(UiRoot root, String text) {
        // Each char value of the string is sent as one charTyped call with no modifiers.
        text.chars().forEach(c -> root.charTyped(c, 0));
    }

    /** One frame with the pointer at (x, y): what was drawn. */
    static List<String> frame(UiRoot root, int x, int y) {
        GuiGraphicsExtractor gx = new GuiGraphicsExtractor(root.screenWidth(), root.screenHeight());
        UiGraphics g = new UiGraphics(gx, x, y);
        root.renderFrame(g);
        // The tooltip is flushed after the frame, so it is recorded after everything else drawn.
        g.flushTooltip();
        return gx.drawn();
    }

    @Test
    void typingSelectionClipboardMaxLengthAndFilter() {
        UiRoot root = new UiRoot(200, 100);
        TextField f = place(root, new TextField().maxLength(8), 10, 10, 100, 14);
        List<String> seen = new ArrayList<>();
        f.responder(seen::add);
        // The click lands inside the 100 x 14 field at (10, 10) and gives it focus.
        root.mouseClicked(50, 15, 0, false);
        assertTrue(f.isFocused());
        type(root, "hello");
        // Shift-Home selects from the end back to the start, which is the whole of "hello".
        root.keyPressed(GLFW_KEY_HOME, 0, GLFW_MOD_SHIFT);
        root.keyPressed(GLFW_KEY_C, 0, GLFW_MOD_CONTROL);
        assertEquals("hello", Minecraft.getInstance().keyboardHandler.getClipboard());
        root.keyPressed(GLFW_KEY_END, 0, 0);
        // Five characters plus the five pasted would make 10, over the limit of 8, so only "hel"
        // goes in.
        root.keyPressed(GLFW_KEY_V, 0, GLFW_MOD_CONTROL);
        // Only what fits in the maximum length is pasted.
        assertEquals("hellohel", f.value());
        for (int i = 0; i < 3; i++) root.keyPressed(GLFW_KEY_LEFT, 0, GLFW_MOD_SHIFT);
        // Three shift-lefts select the pasted "hel", and Backspace deletes it.
        root.keyPressed(GLFW_KEY_BACKSPACE, 0, 0);
        // A click sets the caret at the nearest boundary: 4 pixels inset, 6 per character.
        root.mouseClicked(10 + 4 + 2 * 6 + 1, 15, 0, false);
        type(root, "X");
        assertEquals("heXllo", f.value());
        root.keyPressed(GLFW_KEY_A, 0, GLFW_MOD_CONTROL);
        // Select all and then cut empties the field and puts "heXllo" on the clipboard.
        root.keyPressed(GLFW_KEY_X, 0, GLFW_MOD_CONTROL);
        assertEquals("", f.value());
        assertEquals("heXllo", Minecraft.getInstance().keyboardHandler.getClipboard());
        // The filter judges the whole new text; a rejected edit changes nothing.
        f.filter(text -> !text.contains(" "));
        type(root, "a b");
        // The space would make "a ", which the filter rejects. "b" then gives "ab".
        assertEquals("ab", f.value());
        // The responder runs once for each change: every typed letter, the paste, the deletion,
        // the insertion, the cut and the two accepted letters. Rejected edits add nothing.
        assertEquals(List.of("h", "he", "hel", "hell", "hello", "hellohel", "hello", "heXllo", "", "a", "ab"), seen);
        // Shortcuts the field does not know go on to the screen.
        assertFalse(root.keyPressed(GLFW_KEY_S, 0, GLFW_MOD_CONTROL));
        f.editable(false);
        type(root, "c");
        root.keyPressed(GLFW_KEY_BACKSPACE, 0, 0);
        // A read-only field ignores both typing and Backspace.
        assertEquals("ab", f.value());
    }

    @Test
    void invalidValueShowsItsMessageAndIsNotCommitted() {
        UiRoot root = new UiRoot(200, 100);
        // The second field is there to take the focus away from the first.
        TextField f = place(root, new TextField(), 10, 10, 100, 14);
        TextField other = place(root, new TextField(), 10, 40, 100, 14);
        f.validation(v -> v.length() < 3 ? Component.literal("Too short") : null);
        List<String> commits = new ArrayList<>();
        f.onCommit(commits::add);
        // Not yet edited: no message.
        assertFalse(String.join("\n", frame(root, 20, 15)).contains("Too short"));
        root.mouseClicked(20, 15, 0, false);
        type(root, "ab");
        // Enter is consumed even though "ab" fails validation, and nothing is committed.
        assertTrue(root.keyPressed(GLFW_KEY_ENTER, 0, 0));
        List<String> drawn = frame(root, 20, 15);
        assertTrue(drawn.getLast().startsWith("tooltip") && drawn.getLast().endsWith("Too short"), drawn::toString);
        // The invalid field also gets a one-pixel stripe along its top edge, from y 10 to 11.
        assertTrue(drawn.contains("fill 10 10 110 11 #FFFF5555"), drawn::toString);
        assertEquals(List.of(), commits);
        // Losing the focus does not commit an invalid value either.
        root.mouseClicked(20, 45, 0, false);
        root.mouseClicked(100, 15, 0, false);
        type(root, "c");
        // "abc" is valid, so Enter commits it. "abcd" is committed afterwards when the focus moves
        // away.
        root.keyPressed(GLFW_KEY_ENTER, 0, 0);
        type(root, "d");
        root.mouseClicked(20, 45, 0, false);
        assertEquals(List.of("abc", "abcd"), commits);
        f.commitOnFocusLoss(false);
        // With commits on focus loss turned off, "abcde" is left uncommitted.
        root.mouseClicked(100, 15, 0, false);
        type(root, "e");
        root.mouseClicked(20, 45, 0, false);
        assertEquals(List.of("abc", "abcd"), commits);
        // Without a commit action Enter goes on to the parents (a form accepting).
        root.mouseClicked(20, 45, 0, false);
        // The other field has no commit action, so Enter goes unhandled and the focus stays where
        // it is.
        assertFalse(root.keyPressed(GLFW_KEY_ENTER, 0, 0));
        assertTrue(other.isFocused());
    }

    @Test
    void numberFieldsClampSnapAndStepWithTheWheel() {
        UiRoot root = new UiRoot(200, 100);
        IntField n = place(root, new IntField().range(0, 10).step(3), 10, 10, 60, 14);
        n.setValue(9);
        // One notch up from 9 adds the step of 3 to make 12, which is clamped to 10. One notch
        // down from 10 gives 7.
        root.mouseScrolled(20, 15, 0, 1);
        assertEquals("10", n.value());
        root.mouseScrolled(20, 15, 0, -1);
        assertEquals(7, n.intValue());
        // Focused, it takes the wheel wherever the pointer is.
        root.mouseClicked(20, 15, 0, false);
        // The pointer is far from the field, yet the field steps 7 - 3 = 4.
        root.mouseScrolled(150, 80, 0, -1);
        assertEquals("4", n.value());
        root.keyPressed(GLFW_KEY_A, 0, GLFW_MOD_CONTROL);
        // "x" is refused. A lone "-" is kept as text, though it reads as 0.
        type(root, "x-");
        assertEquals("-", n.value());
        assertEquals(0, n.intValue());
        // "-5" is below the minimum 0 and becomes "0" at once. Typing 50, above the maximum,
        // likewise becomes "10".
        type(root, "5");
        assertEquals("0", n.value());
        root.keyPressed(GLFW_KEY_A, 0, GLFW_MOD_CONTROL);
        type(root, "50");
        assertEquals("10", n.value());
        // Below the minimum while typing stays (it may grow into range), flagged, and snaps on Enter.
        n.range(20, 30);
        root.keyPressed(GLFW_KEY_A, 0, GLFW_MOD_CONTROL);
        type(root, "5");
        assertEquals("Must be between 20 and 30", n.validationError().getString());
        root.keyPressed(GLFW_KEY_ENTER, 0, 0);
        assertEquals("20", n.value());
        // With the upper bound at Integer.MAX_VALUE, the message names only the lower bound.
        IntField atLeast = new IntField().range(5, Integer.MAX_VALUE);
        atLeast.setValue("3");
        assertEquals("Must be at least 5", atLeast.validationError().getString());
        DecimalField d = place(root, new DecimalField().range(0, 1).step(0.25), 10, 40, 60, 14);
        d.setValue(0.9);
        root.mouseClicked(20, 45, 0, false);
        // 0.9 + 0.25 = 1.15 is clamped to 1. One step down then gives 0.75.
        root.mouseScrolled(20, 45, 0, 1);
        assertEquals("1", d.value());
        root.mouseScrolled(20, 45, 0, -1);
        assertEquals(0.75, d.doubleValue());
    }

    @Test
    void searchBoxSearchesOnEveryEdit() {
        UiRoot root = new UiRoot(200, 100);
        List<String> searches = new ArrayList<>();
        SearchBox s = place(root, new SearchBox().onSearch(searches::add), 10, 10, 100, 14);
        // While the box is empty, the placeholder is drawn 4 pixels in and 3 down from the box's
        // corner (10, 10), at (14, 13).
        assertTrue(frame(root, 0, 0).contains("text 14 13 #FFA0A0A0 \"Search...\""));
        root.mouseClicked(20, 15, 0, false);
        type(root, "ab");
        root.keyPressed(GLFW_KEY_BACKSPACE, 0, 0);
        // onSearch fires on every edit, Backspace included, and receives the whole text.
        assertEquals(List.of("a", "ab", "a"), searches);
    }

    @Test
    void textAreaWrapsScrollsAndConfirms() {
        UiRoot root = new UiRoot(200, 100);
        // 52 pixels inside: 8 characters a line; 18 pixels high: two lines show.
        TextArea a = place(root, new TextArea().maxLength(30), 10, 10, 60, 26);
        root.mouseClicked(20, 15, 0, false);
        // "one two three" wraps at the space, giving the lines "one two" and "three".
        type(root, "one two three");
        root.keyPressed(GLFW_KEY_ENTER, 0, 0);
        type(root, "four");
        // Scrolled so the caret's line shows; the wheel scrolls back up.
        assertEquals(List.of("5 \"one two\"", "14 \"three\"", "23 \"four\""), texts(root));
        root.mouseScrolled(20, 15, 0, 1);
        assertEquals(List.of("14 \"one two\"", "23 \"three\"", "32 \"four\""), texts(root));
        // Shift-Up selects from the end of "four" to the same column of the line above. Backspace
        // then removes "e", the line break and "four".
        root.keyPressed(GLFW_KEY_UP, 0, GLFW_MOD_SHIFT);
        root.keyPressed(GLFW_KEY_BACKSPACE, 0, 0);
        assertEquals("one two thre", a.value());
        // Shift-Enter breaks the line until a confirm action is set.
        root.keyPressed(GLFW_KEY_ENTER, 0, GLFW_MOD_SHIFT);
        List<String> confirmed = new ArrayList<>();
        a.onConfirm(() -> confirmed.add(a.value()));
        // With a confirm action set, Shift-Enter runs it instead of breaking the line. The value
        // still ends with the break added by the earlier Shift-Enter.
        root.keyPressed(GLFW_KEY_ENTER, 0, GLFW_MOD_SHIFT);
        assertEquals(List.of("one two thre\n"), confirmed);
        type(root, "x".repeat(40));
        // maxLength caps the whole text at 30 characters, however much is typed.
        assertEquals(30, a.value().length());
    }

    private static List<String> texts(UiRoot root) {
        // Keeps only the text draw calls and reduces each one to its y, the third space-separated
        // field, and its quoted content.
        return frame(root, 0, 0).stream().filter(l -> l.startsWith("text ")).map(l -> l.split(" ")[2] + " " + l.substring(l.indexOf('"'))).toList();
    }
}
