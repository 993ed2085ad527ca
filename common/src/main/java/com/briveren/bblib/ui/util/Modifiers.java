/*
 * Reports whether Control, Shift or Alt is held by polling the game window's key state at call
 * time; each check accepts either the left or the right key.
 */
package com.briveren.bblib.ui.util;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Whether a modifier key is held right now, for handlers that get no modifier bits. */
public final class Modifiers {
    private Modifiers() {
    }

    public static boolean ctrl() {
        return down(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean shift() {
        return down(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public static boolean alt() {
        return down(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT);
    }

    /**
     * The state is read live, so the result reflects the moment of the call.
     */
    private static boolean down(int left, int right) {
        Window window = Minecraft.getInstance().getWindow();
        return InputConstants.isKeyDown(window, left) || InputConstants.isKeyDown(window, right);
    }
}
