package com.briveren.bblib.ui.core;

import org.lwjgl.glfw.GLFW;

/** A mouse cursor a widget asks for; no cursor (null) means the default arrow. */
public enum CursorType {
    HAND(GLFW.GLFW_HAND_CURSOR),
    CROSSHAIR(GLFW.GLFW_CROSSHAIR_CURSOR),
    HRESIZE(GLFW.GLFW_HRESIZE_CURSOR),
    VRESIZE(GLFW.GLFW_VRESIZE_CURSOR),
    IBEAM(GLFW.GLFW_IBEAM_CURSOR);

    private final int shape;

    CursorType(int shape) {
        this.shape = shape;
    }

    /** The GLFW standard cursor shape. */
    public int shape() {
        return shape;
    }
}
