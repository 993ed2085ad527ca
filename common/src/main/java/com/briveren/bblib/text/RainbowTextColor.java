package com.briveren.bblib.text;

/**
 * The built-in rainbow colour, registered as "bblib:rainbow" and as format code 'z'.
 */
public final class RainbowTextColor extends CustomTextColor {
    public static final RainbowTextColor INSTANCE = new RainbowTextColor();

    private RainbowTextColor() {
        super("bblib:rainbow");
    }
}
