package com.briveren.bblib.ui.screen;

import com.briveren.bblib.ui.core.CursorType;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Shows the cursor that the widgets under the pointer of the open {@link BBScreen} ask for. */
public final class BBLibCursor {
    private BBLibCursor() {
    }

    /** Called every client tick; the arrow when no BBScreen is open or nothing asks. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        CursorType type = mc.screen instanceof BBScreen screen ? screen.root().cursor() : null;
        int shape = type == null ? GLFW.GLFW_ARROW_CURSOR : type.shape();
        if (mc.getWindow().cursor() != shape) {
            mc.getWindow().setCursor(shape);
        }
    }
}
