package com.briveren.bblib.color;

/** An immutable ARGB colour. */
public record Color(int argb) {
    public static final Color WHITE = rgb(0xFFFFFF);

    /** Opaque, from channels 0..255. */
    public static Color rgb(int r, int g, int b) {
        return rgb((r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    /** Opaque, from {@code 0xRRGGBB}. */
    public static Color rgb(int rgb) {
        return new Color(0xFF000000 | rgb);
    }
}
