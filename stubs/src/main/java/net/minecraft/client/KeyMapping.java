// Stand-in for Minecraft's KeyMapping: a named key in a category that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new CopyOnWriteArrayList<>();

        /** A category of the controls screen, listed in registration order. */
        public static Category register(Identifier id) {
            Category category = new Category(id);
            if (SORT_ORDER.contains(category)) {
                throw new IllegalArgumentException("Category '" + id + "' is already registered.");
            }
            SORT_ORDER.add(category);
            return category;
        }
    }

    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private static final List<KeyMapping> CONTROLS = new CopyOnWriteArrayList<>();
    private final String name;
    private final @Nullable IKeyConflictContext context;
    private final Category category;
    private int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this(name, null, type, key, category);
    }

    public KeyMapping(String name, @Nullable IKeyConflictContext context, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.context = context;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** Stand-in host: the loaders' key registration lists a mapping in the controls screen, once per name. */
    public static KeyMapping addToControls(KeyMapping mapping) {
        if (CONTROLS.stream().anyMatch(m -> m.name.equals(mapping.name))) {
            throw new IllegalArgumentException("Attempted to register two key mappings named " + mapping.name);
        }
        CONTROLS.add(mapping);
        return mapping;
    }

    /**
     * Stand-in host: the controls screen binds the listed mapping {@code name} to a GLFW key; the answer
     * says what happened, or lists what can be bound.
     */
    public static String bind(String name, int glfwKey) {
        for (KeyMapping m : CONTROLS) {
            if (m.name.equals(name)) {
                m.key = glfwKey;
                return "Bound " + name + ".";
            }
        }
        return "The controls list no key mapping " + name + "; they list: "
                + String.join(", ", CONTROLS.stream().map(m -> m.name + " (" + m.category.id() + ")").toList()) + ".";
    }

    /** Stand-in host: a press of the GLFW key counts a click on every active mapping bound to it. */
    public static void click(int glfwKey) {
        for (KeyMapping m : ALL) {
            if (m.key == glfwKey && glfwKey != GLFW.GLFW_KEY_UNKNOWN && (m.context == null || m.context.isActive())) {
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
