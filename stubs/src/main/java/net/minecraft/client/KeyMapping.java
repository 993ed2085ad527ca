// Stand-in for Minecraft's KeyMapping: a named key in a category that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

import org.jetbrains.annotations.Nullable;

public class KeyMapping {
    public record Category(Identifier id) {
    }

    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final @Nullable IKeyConflictContext context;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this(name, null, type, key, category);
    }

    public KeyMapping(String name, @Nullable IKeyConflictContext context, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.context = context;
        this.key = key;
        ALL.add(this);
    }

    /** Stand-in host: a press of the GLFW key counts a click on every active mapping bound to it. */
    public static void click(int glfwKey) {
        for (KeyMapping m : ALL) {
            if (m.key == glfwKey && glfwKey != -1 && (m.context == null || m.context.isActive())) {
                m.clickCount++;
            }
        }
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
