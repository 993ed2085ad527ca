// Stand-in for Minecraft's Window: 854 x 480 window pixels at GUI scale 2, and the keys held down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public class Window {
    private final Set<Integer> keysDown = new HashSet<>();
    private int cursor = GLFW.GLFW_ARROW_CURSOR;

    public double getGuiScale() {
        return 2;
    }

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }

    /** Stand-in host: the console holds modifier keys while it delivers a key. */
    public void setKeyDown(int glfwKey, boolean down) {
        if (down) {
            keysDown.add(glfwKey);
        } else {
            keysDown.remove(glfwKey);
        }
    }

    boolean isKeyDown(int glfwKey) {
        return keysDown.contains(glfwKey);
    }

    /** A GLFW standard cursor shape; the window starts with the arrow. */
    public void setCursor(int glfwStandardCursorShape) {
        cursor = glfwStandardCursorShape;
    }

    public int cursor() {
        return cursor;
    }
}
