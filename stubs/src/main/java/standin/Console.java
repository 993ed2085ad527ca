// Stand-in host: the console. Each line is a chat command (/...) or input to the game; after each line the
// queued client and server tasks run. Positions are GUI pixels (the window is 427 x 240 GUI pixels).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

final class Console {
    private static final String HELP = "Console commands: /COMMAND, click X Y [[ctrl+][shift+][alt+]BUTTON], doubleclick X Y [BUTTON], press X Y [[ctrl+][shift+][alt+]BUTTON], drag X Y, release X Y, "
            + "scroll X Y AMOUNT, move X Y, key [ctrl+][shift+][alt+]NAME, type TEXT, bind KEYMAPPING KEY, tick [N], render, screen, quit";
    private static final Map<String, Integer> KEYS = keyCodes();
    private final Game game;
    private final PrintStream out;
    private final Minecraft mc = Minecraft.getInstance();
    private static final String[] PREFIXES = {"CTRL+", "SHIFT+", "ALT+"};
    private static final int[][] MODS = {{GLFW.GLFW_MOD_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL}, {GLFW.GLFW_MOD_SHIFT, GLFW.GLFW_KEY_LEFT_SHIFT},
            {GLFW.GLFW_MOD_ALT, GLFW.GLFW_KEY_LEFT_ALT}};
    private int heldButton = -1;
    /** GLFW modifier bits held with the mouse button, from its press to its release. */
    private int heldMods;
    private double lastX;
    private double lastY;

    Console(Game game, PrintStream out) {
        this.game = game;
        this.out = out;
    }

    void run(BufferedReader in) throws IOException {
        out.println(HELP);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.equals("quit")) {
                return;
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                handle(line);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                out.println("Cannot do '" + line + "': " + e.getMessage() + ". " + HELP);
            } catch (RuntimeException e) {
                out.println("Error: " + e);
                e.printStackTrace(out);
            }
            game.runTasks();
        }
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            String command = line.substring(1);
            if (!game.loader().clientCommand(game, command)) {
                game.server().getCommands().performPrefixedCommand(game.player().createCommandSourceStack(), command);
            }
            return;
        }
        String[] w = line.split(" ");
        if (screen() == null && List.of("click", "doubleclick", "press", "drag", "release", "scroll", "type").contains(w[0])) {
            out.println("No screen is open.");
            return;
        }
        switch (w[0]) {
            case "click", "doubleclick" -> {
                MouseButtonEvent e = mouse(w, true);
                // A double click is two clicks, the second reported as double, as the game's mouse handler does.
                boolean twice = w[0].equals("doubleclick");
                for (int i = twice ? 0 : 1; i < 2; i++) {
                    if (screen() != null) {
                        screen().mouseClicked(e, twice && i == 1);
                    }
                    if (screen() != null) {
                        screen().mouseReleased(e);
                    }
                }
                heldButton = -1;
                releaseModifiers();
            }
            case "press" -> {
                MouseButtonEvent e = mouse(w, true);
                heldButton = e.button();
                if (screen() != null) {
                    screen().mouseClicked(e, false);
                }
            }
            case "drag" -> {
                double fromX = lastX;
                double fromY = lastY;
                MouseButtonEvent e = mouse(w, false);
                if (screen() != null && heldButton >= 0) {
                    screen().mouseDragged(e, e.x() - fromX, e.y() - fromY);
                }
            }
            case "release" -> {
                MouseButtonEvent e = mouse(w, false);
                if (screen() != null && heldButton >= 0) {
                    screen().mouseReleased(e);
                }
                heldButton = -1;
                releaseModifiers();
            }
            case "move" -> mouse(w, false);
            case "scroll" -> {
                MouseButtonEvent e = mouse(w, false);
                if (screen() != null) {
                    screen().mouseScrolled(e.x(), e.y(), 0, Double.parseDouble(w[3]));
                }
            }
            case "key" -> key(w[1]);
            case "bind" -> out.println(KeyMapping.bind(w[1], keyCode(w[2].toUpperCase(Locale.ROOT))));
            case "type" -> line.substring(5).codePoints().forEach(cp -> {
                if (screen() != null) {
                    screen().charTyped(new CharacterEvent(cp, 0));
                }
            });
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) {
                    if (screen() != null) {
                        screen().tick();
                    }
                    game.loader().clientTick();
                    mc.getToastManager().update();
                    game.runTasks();
                }
            }
            case "render" -> {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
                // With a screen open only the screen is drawn, whereas the game in a world draws
                // the HUD beneath the screen.
                if (screen() != null) {
                    screen().render(g, (int) lastX, (int) lastY, 0);
                } else {
                    mc.gui.render(g, DeltaTracker.ONE);
                }
                mc.getToastManager().render(g);
                if (g.drawn().isEmpty()) {
                    out.println(screen() == null ? "(no screen; the HUD drew nothing)" : "(nothing drawn)");
                }
                g.drawn().forEach(out::println);
            }
            case "screen" -> out.println(screen() == null ? "No screen is open."
                    : screen().getClass().getName() + " \"" + screen().getTitle().getString() + "\"");
            default -> out.println("Unknown console command '" + w[0] + "'. " + HELP);
        }
    }

    /** GLFW's key constants, read from its class file: initialising GLFW would load its native library. */
    private static Map<String, Integer> keyCodes() {
        Map<String, Integer> keys = new HashMap<>();
        try (InputStream in = GLFW.class.getResourceAsStream("GLFW.class")) {
            new ClassReader(in.readAllBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    if (name.startsWith("GLFW_KEY_") && value instanceof Integer code) {
                        keys.put(name, code);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return keys;
    }

    private Screen screen() {
        return mc.screen;
    }

    /** Moves the cursor to X Y (GUI pixels) and describes the button event there. */
    private MouseButtonEvent mouse(String[] w, boolean withButton) {
        double x = Double.parseDouble(w[1]);
        double y = Double.parseDouble(w[2]);
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.setPos(x * scale, y * scale);
        lastX = x;
        lastY = y;
        if (screen() != null) {
            screen().mouseMoved(x, y);
        }
        int button = !withButton ? Math.max(heldButton, 0) : w.length > 3 ? switch (holdModifiers(w[3]).toLowerCase(Locale.ROOT)) {
            case "", "left", "0" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
            case "right", "1" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            case "middle", "2" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            default -> throw new IllegalArgumentException("Button: left, right or middle");
        } : GLFW.GLFW_MOUSE_BUTTON_LEFT;
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, heldMods));
    }

    private static int keyCode(String name) {
        Integer key = KEYS.get("GLFW_KEY_" + name);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key " + name + " (GLFW names: ENTER, ESCAPE, TAB, LEFT, A, ...)");
        }
        return key;
    }

    /** Holds the modifier keys that prefix a key or button name ("ctrl+shift+A"); returns the name. */
    private String holdModifiers(String spec) {
        String name = spec.toUpperCase(Locale.ROOT);
        for (int i = 0; i < PREFIXES.length; i++) {
            if (name.startsWith(PREFIXES[i])) {
                name = name.substring(PREFIXES[i].length());
                heldMods |= MODS[i][0];
                mc.getWindow().setKeyDown(MODS[i][1], true);
            }
        }
        return name;
    }

    private void releaseModifiers() {
        for (int[] m : MODS) {
            mc.getWindow().setKeyDown(m[1], false);
        }
        heldMods = 0;
    }

    /** Holds the modifiers while the key is pressed and released, as a keyboard would. */
    private void key(String spec) {
        int key = keyCode(holdModifiers(spec));
        KeyEvent event = new KeyEvent(key, 0, heldMods);
        if (screen() != null) {
            screen().keyPressed(event);
            if (screen() != null) {
                screen().keyReleased(event);
            }
        } else {
            // Only a click is counted: the game's keyboard handler also marks the mapping down on
            // press and up on release, so isDown stays false after this.
            KeyMapping.click(key);
        }
        releaseModifiers();
    }
}
