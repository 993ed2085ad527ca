/*
 * Drives a whole BBScreen through the game client. A window panel holding one focusable swatch is
 * built and rendered into a GuiGraphicsExtractor, whose drawn list records each draw call as text.
 * The screen is then fed clicks, keys, pointer moves and ticks. The checks read back the recorded
 * draw strings, the events the swatch logged, the window's cursor and which screen is current.
 * BBLibCursor.tick applies the hovered widget's cursor to the window, so it is called after each
 * step that should change the cursor.
 */
package com.briveren.bblib.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.CursorType;
import com.briveren.bblib.ui.core.LayerOptions;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.geom.Size;
import com.briveren.bblib.ui.layout.LinearLayout;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.util.ClientTasks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BBScreenTest {
    /**
     * Records each click, in the widget's local coordinates, and each key it receives.
     */
    static class Swatch extends Widget {
        final List<String> events = new ArrayList<>();
        CursorType cursor;

        Swatch() {
            focusable(true);
        }

        @Override
        protected Size measure() {
            return new Size(20, 10);
        }

        @Override
        protected void paint(UiGraphics g) {
            g.fill(localRect(), g.color(ColorToken.ACCENT));
        }

        @Override
        protected boolean onMouseClicked(double lx, double ly, int button) {
            // ArrayList.add returns true, so every click and every key counts as handled.
            return events.add("click " + (int) lx + "," + (int) ly);
        }

        @Override
        protected boolean onKeyPressed(int key, int scanCode, int modifiers) {
            return events.add("key " + key);
        }

        /**
         * Null until the test assigns it. The test then expects the hand cursor while the pointer
         * rests on the swatch.
         */
        @Override
        protected CursorType ownCursor() {
            return cursor;
        }
    }

    static class TestScreen extends BBScreen {
        final Swatch swatch = new Swatch();

        TestScreen() {
            super(Component.literal("Test"), null);
            // With this set, emptying the root closes the screen, as the end of the first test
            // checks.
            closeWhenEmpty(true);
        }

        @Override
        protected void build(UiRoot root) {
            Panel window = root.add(new Panel().chrome(Panel.Chrome.WINDOW).padding(2).layout(LinearLayout.vertical(0)));
            window.setBounds(new Rect(100, 50, 60, 40));
            window.tooltip(Component.literal("outer"));
            window.add(swatch, LayoutData.create().fill(true));
        }
    }

    @Test
    void aScreenLaysOutPaintsWithTheDefaultThemeAndTakesInput() {
        Minecraft mc = Minecraft.getInstance();
        TestScreen screen = new TestScreen();
        mc.setScreen(screen);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        screen.render(graphics, 0, 0, 0f);
        // Window chrome 2 and padding 2: the swatch fills the width at (104, 54).
        assertTrue(graphics.drawn().contains("fill 100 50 160 90 #F0181818"), graphics.drawn().toString());
        // The swatch spans 104 to 156, which is 60 - 2 * 4 = 52 wide, and its height is its
        // measured 10.
        assertTrue(graphics.drawn().contains("fill 104 54 156 64 #FF4C9EFF"), graphics.drawn().toString());

        // The innermost hovered widget with a tooltip shows it, when the frame is done.
        screen.swatch.tooltip(Component.literal("inner"));
        // (110, 60) lies over the swatch, so its own tooltip is the one shown.
        assertTrue(render(screen, 110, 60).getLast().endsWith(" inner"));
        // (102, 80) is inside the window but outside the swatch, which ends at y 64, so the
        // window's tooltip shows.
        assertTrue(render(screen, 102, 80).getLast().endsWith(" outer"));

        // The click reaches the swatch as local (6, 6) from its corner at (104, 54), and the key
        // pressed next goes to the swatch as well.
        screen.mouseClicked(new MouseButtonEvent(110, 60, new MouseButtonInfo(0, 0)), false);
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_X, 0, 0));
        assertEquals(List.of("click 6,6", "key " + GLFW.GLFW_KEY_X), screen.swatch.events);

        // The cursor change is queued with ClientTasks and runs only at drain, after the pointer
        // move. The tick then reads the hovered swatch's cursor.
        ClientTasks.submit(() -> screen.swatch.cursor = CursorType.HAND);
        screen.mouseMoved(110, 60);
        ClientTasks.drain();
        BBLibCursor.tick();
        assertEquals(GLFW.GLFW_HAND_CURSOR, mc.getWindow().cursor());

        // The root emptied, the screen goes back to its parent.
        screen.root().clear();
        screen.tick();
        assertNull(mc.screen);
        // Once the screen has closed, the next tick sets the window back to the arrow cursor.
        BBLibCursor.tick();
        assertEquals(GLFW.GLFW_ARROW_CURSOR, mc.getWindow().cursor());
    }

    /**
     * Each call records into a new extractor, so the list holds only this frame's draws, with the
     * tooltip last.
     */
    private static List<String> render(BBScreen screen, int x, int y) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        screen.render(graphics, x, y, 0f);
        return graphics.drawn();
    }

    @Test
    void escapeClosesTheTopLayerBeforeTheScreen() {
        Minecraft mc = Minecraft.getInstance();
        TestScreen screen = new TestScreen();
        mc.setScreen(screen);
        // The modal layer on top takes the first Escape. Only the second one reaches the screen,
        // and since the screen has no parent, mc.screen becomes null.
        screen.root().pushLayer(new Panel(), LayerOptions.modal());
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertSame(screen, mc.screen);
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertNull(mc.screen);
    }
}
