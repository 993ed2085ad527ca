// Stand-in for Minecraft's InputConstants.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int glfwKey) {
        // Reads the keys the console marked down, not GLFW as Minecraft does.
        return window.isKeyDown(glfwKey);
    }
}
