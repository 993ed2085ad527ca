package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.launch.Launch;

class ConsoleTest {
    /** Runs in the game class loader: a screen that reports what reaches it, driven from the console. */
    public static class Drive implements Callable<List<String>> {
        public List<String> call() throws Exception {
            List<String> seen = new ArrayList<>();
            Minecraft.getInstance().setScreen(new Screen(Component.literal("Probe")) {
                public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
                    return seen.add("click " + e.x() + " " + e.y() + " " + e.button() + " " + e.buttonInfo().modifiers()
                            + " " + InputConstants.isKeyDown(minecraft.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT));
                }

                public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
                    return seen.add("drag " + dx + " " + dy);
                }

                public boolean keyPressed(KeyEvent e) {
                    seen.add("key " + e.key() + " " + e.modifiers() + " " + InputConstants.isKeyDown(minecraft.getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL));
                    return super.keyPressed(e);
                }

                public boolean charTyped(CharacterEvent e) {
                    return seen.add("char " + Character.toString(e.codepoint()));
                }

                public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
                    g.fill(0, 0, width, height, 0x80000000);
                    g.drawString(minecraft.font, title, mouseX, mouseY, 0xFFFFFFFF, false);
                }
            });
            String out = Game.console("click 10 20 right\nclick 3 4 shift+\npress 1 2\ndrag 4 6\nkey ctrl+A\ntype h\u00e9\nmove 7 8\nrender\nscreen\nkey ESCAPE\nscreen\nclick 1 1\n",
                    "fabric", "--gameDir", "target/run");
            seen.addAll(out.lines().dropWhile(l -> !l.startsWith("Console commands")).skip(1).toList());
            return seen;
        }
    }

    @Test
    void consoleInputReachesTheOpenScreen() throws Exception {
        assertEquals(List.of("click 10.0 20.0 1 0 false", "click 3.0 4.0 0 1 true", "click 1.0 2.0 0 0 false", "drag 3.0 4.0", "key 65 2 true", "char h", "char \u00e9", "key 256 0 false",
                "fill 0 0 427 240 #80000000", "text 7 8 #FFFFFFFF \"Probe\"", "standin.ConsoleTest$Drive$1 \"Probe\"",
                "No screen is open.", "No screen is open.", "Server stopped."), Launch.callInGame("fabric", Drive.class.getName()));
    }
}
