package com.briveren.bblib.ui.geom;

/** Space around a box, in the constructor order left, top, right, bottom. */
public record Insets(int left, int top, int right, int bottom) {
    public static final Insets NONE = new Insets(0, 0, 0, 0);

    public static Insets all(int value) {
        return new Insets(value, value, value, value);
    }

    /** Horizontal first, like the constructor: {@code symmetric(2, 6)} is 2 left and right, 6 top and bottom. */
    public static Insets symmetric(int horizontal, int vertical) {
        return new Insets(horizontal, vertical, horizontal, vertical);
    }

    public int horizontal() {
        return left + right;
    }

    public int vertical() {
        return top + bottom;
    }

    /** Both insets added side by side. */
    public Insets plus(Insets other) {
        return new Insets(left + other.left, top + other.top, right + other.right, bottom + other.bottom);
    }
}
