package com.briveren.bblib.text;

import net.minecraft.network.chat.TextColor;

/**
 * A {@link TextColor} identified by a custom serialized name. Its RGB value is fixed to white.
 */
public class CustomTextColor extends TextColor {
    /**
     * The name identifies this color; every instance shares the same RGB value.
     */
    public CustomTextColor(String name) {
        super(0xFFFFFF, name);
    }
}
