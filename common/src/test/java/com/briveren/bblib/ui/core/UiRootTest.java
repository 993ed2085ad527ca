/*
 * Tests UiRoot's routing of input through widget trees: mapping coordinates through panel chrome,
 * padding and scale, and choosing which widget gets a press. Also covered are capturing drag and
 * release, focus and Tab order, keys bubbling to parents, modal and popup layers with their edit
 * sessions, and which cursor is shown. Probe widgets record each event in their own local
 * coordinates, so every expected string is a worked coordinate transform.
 */
package com.briveren.bblib.ui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class UiRootTest {
    /** Records the events it gets, in local coordinates, and consumes them. */
    static class Probe extends Widget {
        final List<String> events = new ArrayList<>();
        final String name;
        /**
         * Only the click result can be switched off; drag and release are always taken, and of the
         * keys only A.
         */
        boolean consume = true;
        /**
         * Null unless a test sets it, meaning this widget asks for no cursor.
         */
        CursorType cursor;

        Probe(String name, int x, int y, int w, int h) {
            this.name = name;
            setBounds(new Rect(x, y, w, h));
        }

        @Override
        protected boolean onMouseClicked(double lx, double ly, int button) {
            events.add("click " + (int) lx + "," + (int) ly);
            return consume;
        }

        @Override
        protected boolean onMouseDragged(double lx, double ly, int button, double dx, double dy) {
            events.add("drag " + (int) lx + "," + (int) ly);
            return true;
        }

        @Override
        protected boolean onMouseReleased(double lx, double ly, int button) {
            events.add("release " + (int) lx + "," + (int) ly);
            return true;
        }

        @Override
        protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
            events.add("key " + key);
            return key == GLFW.GLFW_KEY_A;
        }

        @Override
        protected CursorType ownCursor() {
            return cursor;
        }
    }

    static UiRoot root() {
        // A 200 by 100 root, larger than every widget placed in these tests.
        return new UiRoot(200, 100);
    }

    @Test
    void contentAreaAndCoordinatesFollowChromePaddingAndScale() {
        UiRoot root = root();
        Panel panel = root.add(new Panel().chrome(Panel.Chrome.PANEL).header(Component.literal("H")).padding(3).scale(2f));
        panel.setBounds(new Rect(10, 20, 100, 60));
        Probe child = panel.add(new Probe("c", 5, 5, 10, 10));
        root.layoutNow();
        // Border 1, header 12, padding 3: the content starts at (4, 16) and is 92 x 40 local pixels.
        assertEquals(new Rect(4, 16, 92, 40), panel.contentRect());
        // The 92 by 40 local content area at scale 2 is 46 by 20 in the child's units.
        assertEquals(new Size(46, 20), panel.contentSize());
        // The child at (5, 5), sized 10 by 10, doubles to an offset of 10 and a size of 20, so its
        // screen x is 10 + 4 + 10 = 24.
        assertEquals(new Rect(10 + 4 + 10, 20 + 16 + 10, 20, 20), child.screenRect());
        assertEquals(2.0, child.screenScale());
        // Screen x 27 is 3 pixels into the child, and 3 / 2 gives 1.5 local units.
        assertEquals(1.5, child.fromScreenX(10 + 4 + 10 + 3));
        assertEquals(10 + 4 + 10 + 3, child.toScreenX(1.5));
        // deepestHit takes panel-local coordinates: (15, 27) lies just inside the child's
        // panel-local origin of (14, 26).
        assertSame(child, panel.deepestHit(4 + 10 + 1, 16 + 10 + 1));

        // Screen point (28, 52) minus the child's origin (24, 46), halved, gives local (2, 3).
        root.mouseClicked(10 + 4 + 10 + 4, 20 + 16 + 10 + 6, 0, false);
        assertEquals(List.of("click 2,3"), child.events);
    }

    @Test
    void pressGoesToTheTopmostChildThatTakesItWhichThenGetsDragAndRelease() {
        UiRoot root = root();
        Probe below = root.add(new Probe("below", 0, 0, 50, 50));
        Probe above = root.add(new Probe("above", 10, 10, 50, 50));
        // Both probes cover (20, 20), and the one added last is on top. After the press, drag and
        // release go to it even at (150, 90), outside its bounds, giving local (140, 80).
        root.mouseClicked(20, 20, 0, false);
        root.mouseDragged(150, 90, 0, 130, 70);
        root.mouseReleased(150, 90, 0);
        assertEquals(List.of("click 10,10", "drag 140,80", "release 140,80"), above.events);
        assertTrue(below.events.isEmpty());

        // A widget that does not take the press lets it through to the one beneath.
        above.consume = false;
        above.events.clear();
        root.mouseClicked(20, 20, 0, false);
        assertEquals(List.of("click 10,10"), above.events);
        assertEquals(List.of("click 20,20"), below.events);
        // A hidden widget gets nothing.
        below.setVisible(false);
        // With below hidden and above not covering (5, 5), no widget takes the press, and
        // mouseClicked returns false.
        assertFalse(root.mouseClicked(5, 5, 0, false));
    }

    @Test
    void focusFollowsPressesAndTabAndKeysBubbleUp() {
        UiRoot root = root();
        List<Integer> formKeys = new ArrayList<>();
        Panel form = root.add(new Panel() {
            @Override
            protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
                // The form takes only B, so A can be shown not to reach it.
                return key == GLFW.GLFW_KEY_B && formKeys.add(key);
            }
        });
        form.setBounds(new Rect(0, 0, 200, 100));
        Probe a = (Probe) form.add(new Probe("a", 0, 0, 10, 10)).focusable(true);
        Probe plain = form.add(new Probe("plain", 20, 0, 10, 10));
        Probe hidden = (Probe) form.add(new Probe("hidden", 40, 0, 10, 10)).focusable(true);
        hidden.setVisible(false);
        Probe b = (Probe) form.add(new Probe("b", 60, 0, 10, 10)).focusable(true);
        Probe disabled = (Probe) form.add(new Probe("d", 80, 0, 10, 10)).focusable(true);
        disabled.setEnabled(false);

        // (65, 5) falls inside b, which is focusable, so b takes the focus.
        root.mouseClicked(65, 5, 0, false);
        assertTrue(b.isFocused());
        // A press taken by a widget that cannot be focused drops the focus.
        root.mouseClicked(25, 5, 0, false);
        assertNull(root.focused());

        // Tab from no focus goes to a, then to b, skipping the hidden and the disabled probe, then
        // wraps to a. Shift+Tab wraps back to b.
        root.keyPressed(GLFW.GLFW_KEY_TAB, 0, 0);
        assertSame(a, root.focused());
        root.keyPressed(GLFW.GLFW_KEY_TAB, 0, 0);
        assertSame(b, root.focused());
        root.keyPressed(GLFW.GLFW_KEY_TAB, 0, 0);
        assertSame(a, root.focused());
        root.keyPressed(GLFW.GLFW_KEY_TAB, 0, GLFW.GLFW_MOD_SHIFT);
        assertSame(b, root.focused());

        // Keys go to the focused widget; the ones it leaves go on to its parents.
        assertTrue(root.keyPressed(GLFW.GLFW_KEY_A, 0, 0));
        assertTrue(formKeys.isEmpty());
        assertTrue(root.keyPressed(GLFW.GLFW_KEY_B, 0, 0));
        assertEquals(List.of("key " + GLFW.GLFW_KEY_A, "key " + GLFW.GLFW_KEY_B), b.events.subList(b.events.size() - 2, b.events.size()));
        assertEquals(List.of(GLFW.GLFW_KEY_B), formKeys);
        // Removing the focused widget leaves nothing focused.
        form.remove(b);
        assertNull(root.focused());
    }

    @Test
    void modalLayersShieldTheRootAndSessionsFinishOnce() {
        UiRoot root = root();
        Probe base = root.add(new Probe("base", 0, 0, 200, 100));
        List<Boolean> finished = new ArrayList<>();
        // The session records the accepted flag each time its callback fires.
        EditSession session = EditSession.of(finished::add);
        Probe dialog = new Probe("dialog", 50, 25, 100, 50);
        root.pushLayer(dialog, LayerOptions.modal().closeOnOutsideClick(false).session(session));

        // A click outside the modal dialog is reported handled but reaches neither the dialog nor
        // the base.
        assertTrue(root.mouseClicked(5, 5, 0, false));
        assertTrue(base.events.isEmpty());
        // (60, 30) minus the dialog's origin (50, 25) gives local (10, 5).
        root.mouseClicked(60, 30, 0, false);
        assertEquals(List.of("click 10,5"), dialog.events);
        assertSame(root, dialog.root());

        // Escape closes the top layer and finishes its session, not accepted; a later finish is ignored.
        assertTrue(root.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertTrue(root.layers().isEmpty());
        assertNull(dialog.root());
        session.finish(true);
        assertEquals(List.of(false), finished);

        // A session finished first is not finished again when its layer goes.
        EditSession accepted = EditSession.of(finished::add);
        root.pushLayer(dialog, LayerOptions.modal().session(accepted));
        accepted.finish(true);
        root.removeLayer(dialog);
        assertEquals(List.of(false, true), finished);

        // A popup closes on a click outside it, and that click goes nowhere else.
        Probe menu = new Probe("menu", 0, 0, 20, 20);
        root.pushLayer(menu, LayerOptions.popup());
        // The click outside the popup closes it and returns true, without reaching base; only the
        // next click at the same point gets there.
        assertTrue(root.mouseClicked(100, 50, 0, false));
        assertTrue(root.layers().isEmpty());
        assertTrue(base.events.isEmpty());
        root.mouseClicked(100, 50, 0, false);
        assertEquals(List.of("click 100,50"), base.events);
    }

    @Test
    void theOutermostCursorWinsAndAPressKeepsItsCursor() {
        UiRoot root = root();
        Panel outer = root.add(new Panel() {
            @Override
            protected CursorType ownCursor() {
                // Reads the static flag, so the test can switch this panel's cursor on and off
                // from outside.
                return gesture ? CursorType.HAND : null;
            }
        });
        outer.setBounds(new Rect(0, 0, 100, 100));
        Probe inner = outer.add(new Probe("inner", 0, 0, 50, 50));
        inner.cursor = CursorType.IBEAM;
        // Hovering over inner, where the panel asks for no cursor, gives inner's IBEAM.
        root.updateHover(10, 10);
        assertEquals(CursorType.IBEAM, root.cursor());
        gesture = true;
        // Once the outer panel asks for HAND, it wins over inner's IBEAM.
        assertEquals(CursorType.HAND, root.cursor());
        gesture = false;
        root.mouseClicked(10, 10, 0, false);
        // While the press on inner is held, the cursor stays IBEAM even with the pointer outside
        // every widget; after release the cursor is null.
        root.updateHover(150, 90);
        assertEquals(CursorType.IBEAM, root.cursor());
        root.mouseReleased(150, 90, 0);
        assertNull(root.cursor());
    }

    /**
     * Static, so the anonymous panel and the test method share it; the test sets it back to false
     * when done.
     */
    private static boolean gesture;
}
