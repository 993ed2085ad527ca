/*
 * Runs in the Fabric game loader to check that a TextArea keeps its selection anchor when a change
 * of width rewraps the text. It selects all the text while narrow, then widens the area.
 * Shift+Left then trims one character from the end, so copying gives everything but the last
 * letter.
 */
package com.briveren.bblib.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.widget.TextArea;

import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.launch.Launch;

class TextAreaSelectionTest {
    /** In the game class loader: the selection anchor goes through the mixin accessor on a rewrap. */
    public static class Rewrap implements Callable<List<String>> {
        public List<String> call() {
            UiRoot root = new UiRoot(200, 100);
            TextArea area = root.add(new TextArea());
            area.setBounds(new Rect(10, 10, 60, 26));
            // The click inside the bounds focuses the area, so the typed characters reach it.
            root.mouseClicked(20, 15, 0, false);
            "hello world".chars().forEach(c -> root.charTyped(c, 0));
            // Select-all happens at width 60, where "hello world" wraps, before the widening
            // rewraps it.
            root.keyPressed(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
            area.setBounds(new Rect(10, 10, 100, 26));
            root.keyPressed(GLFW.GLFW_KEY_LEFT, 0, GLFW.GLFW_MOD_SHIFT);
            root.keyPressed(GLFW.GLFW_KEY_C, 0, GLFW.GLFW_MOD_CONTROL);
            return List.of(area.value(), Minecraft.getInstance().keyboardHandler.getClipboard());
        }
    }

    @Test
    void selectionSurvivesARewrap() throws Exception {
        // The text is unchanged, and the clipboard lacks only the final "d", which shows the
        // anchor stayed at the start.
        assertEquals(List.of("hello world", "hello worl"), Launch.callInGame("fabric", Rewrap.class.getName()));
    }
}
