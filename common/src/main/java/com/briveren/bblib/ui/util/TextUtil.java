/*
 * Gives widgets one shared way to reach the game client's current font.
 */
package com.briveren.bblib.ui.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

public final class TextUtil {
    private TextUtil() {
    }

    /** The game's font. */
    public static Font font() {
        return Minecraft.getInstance().font;
    }
}
